/*
 * Same enrollment screen as EnrollmentActivity, registered as its own activity class.
 */
package com.telledex.dpc.ui.activities;

public class EnrollmentActivityAsLauncher extends EnrollmentActivity {
}
