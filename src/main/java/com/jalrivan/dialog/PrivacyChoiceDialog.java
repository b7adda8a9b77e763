package com.jalrivan.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.R;

/**
 * Lets the user pick who sees an offer. The host activity must implement PrivacyDialogListener and
 * gets the index of the option picked: 0 private for friends, 1 public except friends.
 */
public class PrivacyChoiceDialog extends DialogFragment {

    public interface PrivacyDialogListener {
        void onPrivacyOptionSelected(int which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .items(R.array.privacy_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        ((PrivacyDialogListener) getActivity()).onPrivacyOptionSelected(which);
                    }
                })
                .build();
    }
}
