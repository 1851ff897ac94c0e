/*
 * The shared instance is built on the first createAlertDialog call and kept in a static field for
 * the life of the process. When the fragment is shown, onCreateDialog builds a ProgressDialog with
 * a fixed message on the activity the fragment is attached to.
 */
package com.mitazo.plugins.toast;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The loading dialog. One instance is shared, so the dialog that showLoading shows is the one
 * that disLoading dismisses.
 */
public class AlertDialogFragment extends DialogFragment {
    private static AlertDialogFragment sAlertDialog;

    public static AlertDialogFragment createAlertDialog() {
        if (sAlertDialog == null) {
            sAlertDialog = new AlertDialogFragment();
        }
        return sAlertDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("加载中...");
        return dialog;
    }
}
