package com.telledex.dpc.controller.logic;

// Synthetic class
public abstract class WiFiConfigurationLogic$$ExternalSyntheticApiModelOutline6 {}
