/*
 * Turns an exception's stack trace into a String by printing it through a PrintWriter into a
 * StringWriter. Both writers sit in static fields that prologue replaces on every call and
 * epilogue closes, so a call runs prologue, print, flush, read, then epilogue.
 */
package com.telledex.dpc.common.legacy;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtility
{
	
	private static PrintWriter printWriter;
	private static StringWriter stringWriter;
	
	private static void epilogue()
	{
		try
		{
			// StringWriter.close declares IOException even though closing it has no effect, which
			// is why the catch is needed.
			stringWriter.close();
			printWriter.close();
		}
		catch (IOException ignore)
		{
			// closing failures are ignored
		}
	}
	
	public static String getStackTraceAsString(final Exception e)
	{
		prologue();
		e.printStackTrace(printWriter);
		printWriter.flush();
		final String stackTraceAsString = stringWriter.toString();
		stringWriter.flush();
		epilogue();
		return stackTraceAsString;
	}
	
	private static void prologue()
	{
		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
	}
	
}
