/*
 * Builds and shows androidx AlertDialogs that use the app's own OK and Cancel labels. The int
 * overloads take string resource ids and the String overloads take text directly. No dialog
 * reference is kept or returned.
 */
package com.telledex.dpc.common;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import com.telledex.dpc.R;

public class DialogUtil
{
	/**
	 * cancelable controls both back-button cancel and tap-outside dismissal, so false leaves OK as
	 * the only way out. Title and message resolve through getText, which keeps styled resource
	 * text.
	 */
	public static void showMessageOK(Context context, int title, int message, DialogInterface.OnClickListener onClickListener, boolean cancelable)
	{
		Builder dialogBuilder = new Builder(context).setTitle(context.getText(title)).setMessage(context.getText(message))
				.setPositiveButton(context.getString(R.string.dialog_positive_button), onClickListener).setCancelable(cancelable);
		final AlertDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
	}

	public static void showMessageOK(Context context, int message, DialogInterface.OnClickListener onClickListener, boolean cancelable)
	{
		Builder dialogBuilder = new Builder(context).setMessage(context.getText(message)).setPositiveButton(context.getString(R.string.dialog_positive_button), onClickListener)
				.setCancelable(cancelable);
		final AlertDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
	}

	/**
	 * Keeps the builder's default cancel behaviour, so back or tap-outside closes it without
	 * calling the listener.
	 */
	public static void showMessageOK(Context context, String title, String message, DialogInterface.OnClickListener onClickListener)
	{
		new Builder(context).setTitle(title).setMessage(message).setPositiveButton(context.getString(R.string.dialog_positive_button), onClickListener).create().show();
	}

	/**
	 * The Cancel button has no listener, so it only dismisses the dialog; onClickListener fires
	 * for OK alone.
	 */
	public static void showMessageOKCancel(Context context, int messageID, DialogInterface.OnClickListener onClickListener)
	{
		new Builder(context).setMessage(context.getText(messageID)).setPositiveButton(context.getString(R.string.dialog_positive_button), onClickListener)
				.setNegativeButton(context.getString(R.string.dialog_negative_button), null).create().show();
	}

	public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener onClickListener)
	{
		new Builder(context).setMessage(message).setPositiveButton(context.getString(R.string.dialog_positive_button), onClickListener)
				.setNegativeButton(context.getString(R.string.dialog_negative_button), null).create().show();
	}
}
