package com.telledex.dpc.main;

/**
 * Empty abstract type with no members; nothing references it in the code shown.
 */
public abstract class StrictModeLogConfiguration$$ExternalSyntheticApiModelOutline4 {
}
