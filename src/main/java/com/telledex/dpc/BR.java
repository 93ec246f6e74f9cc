package com.telledex.dpc;

/** Ids of the data binding variables (the layouts' {@code viewmodel}), as the binding classes use them. */
public class BR {
    /**
     * These ids must match what convertBrIdToString in DataBinderMapperImpl maps back to names.
     */
    public static final int _all = 0;
    public static final int viewmodel = 1;
}
