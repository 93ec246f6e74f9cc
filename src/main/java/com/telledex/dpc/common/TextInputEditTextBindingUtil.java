/*
 * Data binding adapter that sets a TextInputLayout's error from android:errorMsg, clearing it when
 * the message is null or empty.
 */
package com.telledex.dpc.common;

import android.text.TextUtils;

import androidx.databinding.BindingAdapter;

import com.google.android.material.textfield.TextInputLayout;

public class TextInputEditTextBindingUtil {

    @BindingAdapter("android:errorMsg")
    public static void setErrorMsg(TextInputLayout view, String msg) {
        view.setError(TextUtils.isEmpty(msg) ? null : msg );
    }
}
