/*
 * Mutable holder pairing an enrollment error's title with its message; the no-argument constructor
 * leaves both null.
 */
package com.telledex.dpc.ui.viewmodels;

public class EnrollmentErrorMessage {


    public String title ;
    public String message ;

    EnrollmentErrorMessage() {

    }

    public EnrollmentErrorMessage(String title,String message) {
        this.title = title ;
        this.message = message ;
    }
}
