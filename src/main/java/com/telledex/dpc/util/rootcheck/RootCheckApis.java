package com.telledex.dpc.util.rootcheck;

/**
 * Enum describing which api was used to generate the given root-check results.
 */
public enum RootCheckApis {
    /**
     * Default until an implementation sets its own type in its constructor.
     */
    Unknown,
    SafetyNet,
    PlayIntegrity
}
