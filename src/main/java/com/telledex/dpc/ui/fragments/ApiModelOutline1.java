/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.telledex.dpc.ui.fragments;

public abstract class ApiModelOutline1 {
}
