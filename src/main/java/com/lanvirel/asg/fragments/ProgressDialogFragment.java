/*
 * Shows a ProgressDialog whose message comes from the arguments set in newInstance, so the message
 * survives recreation of the fragment.
 */
package com.lanvirel.asg.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinning wait with a message, shown while a request runs.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        // No progress value is ever set; the spinner turns until the caller dismisses the
        // fragment.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
