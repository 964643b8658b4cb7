/*
 * Builds an AlertDialog from a title and message kept in the fragment arguments, with the platform
 * OK label as its only button. Create it through newInstance; the host activity must implement
 * OnErrorDialogListener.
 */
package com.lanvirel.asg.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells of a failure, with one OK button that the activity hears.
 */
public class ErrorDialogFragment extends DialogFragment {

    public interface OnErrorDialogListener {
        void onOkErrorDialog();
    }

    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final OnErrorDialogListener listener = (OnErrorDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button reports; dismissing the dialog with Back calls no
                        // listener.
                        listener.onOkErrorDialog();
                    }
                })
                .create();
    }
}
