/*
 * Holds data-binding callbacks for enrollment. The callback shown re-checks the zero-touch
 * username whenever an observable it is registered on changes. It writes a localized error, or an
 * empty string, into the error field and updates a shared valid flag. It reads and writes only the
 * ObservableFields passed to its constructor, so the owner of those fields decides which changes
 * trigger validation by choosing where to register it.
 */
package com.telledex.dpc.ui.viewmodels;

import android.content.Context;

import androidx.databinding.Observable;
import androidx.databinding.ObservableField;

import com.telledex.dpc.R;
import com.telledex.dpc.common.Strings;

import org.tinylog.Logger;

public class EnrollmentCallbacks {
    public static class ZeroTouchEnrollmentTextFieldsChangedCallback extends Observable.OnPropertyChangedCallback {
        private final ObservableField usernameFieldTextObservable ;
        private final ObservableField usernameFieldErrorTextObservable ;
        private final ObservableField passwordFieldObservable ;
        private final Context context ;
        private final ObservableField valuesZeroTouchEnrollmentValidObservable ;

        public ZeroTouchEnrollmentTextFieldsChangedCallback
                (ObservableField usernameFieldTextObservable
                        , ObservableField usernameFieldErrorTextObservable
                        , ObservableField passwordFieldObservable
                        , ObservableField valuesZeroTouchEnrollmentValidObservable
                        , Context context) {
            this.usernameFieldTextObservable = usernameFieldTextObservable ;
            this.usernameFieldErrorTextObservable = usernameFieldErrorTextObservable ;
            this.passwordFieldObservable = passwordFieldObservable ;
            this.valuesZeroTouchEnrollmentValidObservable = valuesZeroTouchEnrollmentValidObservable ;
            this.context = context ;
        }

        /**
         * Returns the empty string for a valid name, and onPropertyChanged compares against that
         * to detect success.
         */
        private String validateUsername(String username) {
            if (Strings.isEmptyOrWhitespace(username)) {
                return context.getString(R.string.enrollment_textfield_error_username_empty) ;
            }
            return "" ;
        }

        @Override
        public void onPropertyChanged(Observable observable, int i) {
            Logger.trace("onPropertyChanged ZeroTouchFields: {}", observable) ;

            // The cast assumes the username field holds a String; any other value type throws
            // ClassCastException here.
            String validation_error = validateUsername((String)usernameFieldTextObservable.get()) ;

            usernameFieldErrorTextObservable.set(validation_error);
            // A null or blank username always clears the valid flag. Otherwise the flag is set
            // true only when there is no error and the password field is non-null, and an empty
            // password string still counts as present. Nothing here sets the flag false for a null
            // password, so an earlier true remains.
            if( usernameFieldTextObservable.get() == null || ((String)usernameFieldTextObservable.get()).trim().length() <= 0) {
                valuesZeroTouchEnrollmentValidObservable.set(false);
            } else {if( validation_error.equals("") && passwordFieldObservable.get() != null) {
                    valuesZeroTouchEnrollmentValidObservable.set(true);
                }
            }
        }
    }
}
