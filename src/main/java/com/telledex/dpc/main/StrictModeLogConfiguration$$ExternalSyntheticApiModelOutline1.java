package com.telledex.dpc.main;

/**
 * Empty abstract type with no members.
 */
public abstract class StrictModeLogConfiguration$$ExternalSyntheticApiModelOutline1 {
}
