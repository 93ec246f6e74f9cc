package com.telledex.dpc.controller.logic;

import android.os.CountDownTimer;

/**
 * Holds a shared lockout after wrong password input: each lock waits timerSeconds and then doubles
 * it, giving 2, 4, 8, 16, 20, 20 seconds.
 */
public class PasswordDialogLogic {

    protected static boolean passwordInputAllowed = true; // Indicates if the password box can be used or is disabled
    protected static int timerSeconds = 2; // Seconds till the password box can be used again
    protected static int secondsLeft = 2; // Shows the variable state of seconds left after entering password input wrong
    protected static int startSeconds = 2; // Contains the default seconds for dialog in every state
    protected static int maxSeconds = 20; // Contains the max seconds the dialog can use as timer
    
    /**
     * Doubles the number of seconds the dialog needs to lock - with a maximum of maxSeconds
     */
    protected static void increaseTimerSeconds() {
        // Capping at maxSeconds also stops the value from growing until it overflows.
        timerSeconds *= 2;
        if(timerSeconds >= maxSeconds)
            timerSeconds = maxSeconds;
    }

    /**
     * Called when the timer is finished
     */
    protected static void onFinish() {
        setPasswordInputAllowed(true);
        // The longer wait applies to the next wrong input, not the one just finished.
        increaseTimerSeconds();
        setTimerSecondsLeft(timerSeconds); //Only needed in view
    }

    /**
     * Called every changing second in the counter
     * @param millisUntilFinished Time till timer is finished in milliseconds
     */
    protected static void onTick(long millisUntilFinished) {
        // Adding 1 makes the display count down from the full value, for example 1999 ms shows 2,
        // and never shows 0 while still locked.
        int secondsLeft = (int)(millisUntilFinished / 1000) + 1;
        setTimerSecondsLeft(secondsLeft);
    }

    /**
     * Returns whether the user can repeat to input the passwd
     */
    public static boolean getPasswordInputAllowed(){
        return passwordInputAllowed;
    }

    /**
     * Returns the current (dynamic) number of seconds the dialog is locked
     */
    public static int getTimerSecondsLeft(){
        return secondsLeft;
    }

    /**
     * Resetting the dialog logic to default value
     */
    public static void resetTimerSeconds(){
        // Restores both the wait and the displayed seconds to startSeconds, without changing
        // passwordInputAllowed.
        timerSeconds = secondsLeft = startSeconds;
    }
    
    /**
     * Sets a boolean if the user can repeat his passwd input
     */
    protected static void setPasswordInputAllowed(Boolean passwordInputAllowed ){
        PasswordDialogLogic.passwordInputAllowed=passwordInputAllowed;
    }
    
    /**
     * Enables the lock dialog for the passwd input
     */
    public static void setTimerForPasswordRetry() {
        setPasswordInputAllowed(false);
        // Ticks every second for timerSeconds seconds; the timer is not kept, so a second call
        // starts a parallel timer.
        new CountDownTimer(timerSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                PasswordDialogLogic.onTick(millisUntilFinished);
            }
            public void onFinish() {
                PasswordDialogLogic.onFinish();
            }
        }.start();
    }

    /**
     * Stores the value that says how many seconds a user has to wait for another password input
     */
    protected static void setTimerSecondsLeft(int secondsLeft){
        PasswordDialogLogic.secondsLeft = secondsLeft;
    }
}
