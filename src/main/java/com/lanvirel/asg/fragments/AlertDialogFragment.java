/*
 * Builds a two-button AlertDialog from four strings kept in the fragment arguments, so the dialog
 * can be rebuilt from them when the fragment is recreated. Create it only through newInstance,
 * since onCreateDialog reads every text from getArguments. Each button calls back into the host
 * activity, which must implement OnAlertDialogListener.
 */
package com.lanvirel.asg.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A question with two answers; the activity that shows it hears which one was chosen.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface OnAlertDialogListener {
        void onPositiveButtonAlertDialog();

        void onNegativeButtonAlertDialog();
    }

    /**
     * The texts go into the arguments bundle rather than fields because the framework recreates
     * fragments through the no-argument constructor and keeps only the arguments.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positiveButton, String negativeButton) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveButton", positiveButton);
        args.putString("negativeButton", negativeButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast runs when the dialog is built, so a host without the interface fails on show,
        // not on click.
        final OnAlertDialogListener listener = (OnAlertDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("positiveButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveButtonAlertDialog();
                    }
                })
                .setNegativeButton(getArguments().getString("negativeButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeButtonAlertDialog();
                    }
                })
                .create();
    }
}
