package com.telledex.dpc.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Busy dialog: a spinner under the title given as string resource in the argument
 * "title_resource".
 */
public class ProgressDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(requireContext());
        // 16 dp converted to pixels. For example, a density of 2.0 gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        // Arguments must be set, because requireArguments throws without them.
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getInt("title_resource"))
                .setView(progressBar)
                .create();
    }
}
