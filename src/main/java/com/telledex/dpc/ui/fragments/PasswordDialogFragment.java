package com.telledex.dpc.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telledex.dpc.R;
import com.telledex.dpc.controller.logic.PasswordDialogLogic;
import com.telledex.dpc.ui.activities.DedicatedDeviceModeActivity;

/*
-----------------------------------------------------------------------------------------------------------
Functionality:
-) Dialog to display a user note and take the password input to leave the DD mode.
-----------------------------------------------------------------------------------------------------------
 */
public class PasswordDialogFragment extends DialogFragment {

    private static final String USER_NOTE_TEXT = "userNoteText";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param userNoteText text shown as user note in the dialog.
     * @return A new instance of fragment PasswordDialogFragment.
     */
    public static PasswordDialogFragment newInstance(String userNoteText, DedicatedDeviceModeActivity dedicatedDeviceModeActivity) {
        final PasswordDialogFragment fragment = new PasswordDialogFragment();
        final Bundle args = new Bundle();
        args.putString(USER_NOTE_TEXT, userNoteText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // the dialog can't be canceled by touching outside of it
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }

        // Inflating into the container attaches the view directly, as a DialogFragment expects
        // here.
        final View dialogView = inflater.inflate(R.layout.dd_mode_password_dialog, container);
        final TextView userNote = dialogView.findViewById(R.id.dd_mode_pin_dialog_UserNote);
        final Bundle args = getArguments();
        // Assumes the arguments were set by newInstance; a fragment built any other way has null
        // arguments and throws here.
        userNote.setText(args.getString(USER_NOTE_TEXT));

        return dialogView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // inform the activity about the dismissal if password input is allowed
        if (PasswordDialogLogic.getPasswordInputAllowed()) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof DedicatedDeviceModeActivity) {
                    // trigger the exit action on the activity
                    ((DedicatedDeviceModeActivity) activity).onDismissPasswordDialogFragment();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText editText = view.findViewById(R.id.dd_mode_pin_dialog_EditText);
        final Button btnOk = view.findViewById(R.id.ok_button);

        editText.requestFocus();
        // Shows the keyboard right away, so the password field is ready for typing as soon as the
        // dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // handle keyboard enter button
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // only the enter key is handled
            if (keyCode != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }

            btnOk.performClick();
            return true;
        });
    }
}
