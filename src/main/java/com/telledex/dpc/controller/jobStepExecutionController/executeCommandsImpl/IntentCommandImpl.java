/*
 * Turns backend intent command data into an Android Intent, launches it as an activity and records
 * the outcome on the job step result. getIntentObjFromCommandData sets the action, an optional
 * data URI, an optional target package and typed extras. executeIntentAction calls it, starts the
 * activity without waiting for any result, and maps any exception from building or launching to a
 * failed-step code with the exception message.
 */
package com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.IntentActionCommandData;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.IntentExtra;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.google.common.base.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IntentCommandImpl {
    /**
     * Executes an intent action (similar to a printintent)
     * It will not be waited for the result of the intent
     * Implemented additional types for the extra information: SimpleDateFormat, Boolean
     * @param androidJobstepResult
     */
    public static void executeIntentAction(AndroidJobstepResult androidJobstepResult, IntentActionCommandData commandData, Context context) {

        try {

            // Parse errors, an unknown activity or a null extra Type all throw here or in
            // startActivity and end in the catch below.
            Intent intent = getIntentObjFromCommandData(androidJobstepResult, commandData);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // OK only means the activity was started, not that it finished.
            androidJobstepResult.ErrorCodeForStep = ErrorCode.OK;

        } catch (Exception ex) {
            //should not happen normaly
            androidJobstepResult.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
            androidJobstepResult.DetailedError = ("Can not execute intent action: " + ex.getMessage());
        }
    }

    /**
     * Generates an Intent object out of the given IntentActionCommandData
     * @param androidJobstepResult
     * @param commandData
     * @return
     * @throws ParseException
     */
    public static Intent getIntentObjFromCommandData(AndroidJobstepResult androidJobstepResult, IntentActionCommandData commandData) throws ParseException {
        Intent intent = new Intent(commandData.Action);

        if (!Strings.isNullOrEmpty(commandData.DataURI)) {
            Uri uriResult = Uri.parse(commandData.DataURI);
            intent.setData(uriResult);
        }

        // Component is used as a package name, restricting resolution to that app rather than
        // naming a class.
        if (!Strings.isNullOrEmpty(commandData.Component)) {
            intent.setPackage(commandData.Component);
        }

        // Without extras the intent is returned early, still carrying the new-task flag.
        if (commandData.Extras == null || commandData.Extras.length <= 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        //Prepare the extra values and add it to a insert intent
        for (IntentExtra date : commandData.Extras) {

            // A null Type throws NullPointerException; any unlisted type, including "String" and
            // "Long", falls to default and is stored as a String.
            switch (date.Type) {
                case "Integer":
                    // For example "42" gives int 42; non-numeric text throws
                    // NumberFormatException.
                    intent.putExtra(date.Key, Integer.parseInt(date.Value));
                    break;

                case "Float":
                    intent.putExtra(date.Key, Float.parseFloat(date.Value));
                    break;

                case "SimpleDateFormat":
                    // The value must hold year-month-day, a literal T, a space, then
                    // hours:minutes:seconds and a numeric offset such as +0100; it is stored as
                    // epoch milliseconds.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T' HH:mm:ssZ");
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(df.parse(date.Value));
                    intent.putExtra(date.Key, cal.getTimeInMillis());
                    break;

                case "Boolean":
                    // Only "true", in any case, gives true; any other text or null gives false.
                    intent.putExtra(date.Key, Boolean.parseBoolean(date.Value));
                    break;

                case "String[]":
                    // Reads the Values array and ignores Value.
                    intent.putExtra(date.Key, date.Values);
                    break;

                default:
                    intent.putExtra(date.Key, date.Value);
                    break;
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
