/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class ManagedConfigurationsProxyHandler$$ExternalSyntheticApiModelOutline1 {}
