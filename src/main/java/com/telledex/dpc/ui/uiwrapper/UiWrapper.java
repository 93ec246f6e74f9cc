package com.telledex.dpc.ui.uiwrapper;

/**
 * Implemented by UI objects that wrap a data object.
 */
public interface UiWrapper<T> {
    T getWrappedObject();
}
