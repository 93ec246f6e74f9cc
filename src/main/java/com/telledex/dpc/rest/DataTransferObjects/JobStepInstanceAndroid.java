/*
 * Holds the step fields shared by every subclass. No $type is declared here, so subclasses that
 * need one add their own.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobStepInstanceAndroid {
    public String JobStepId;
    public String JobStepVersion;
    public int Options;
    public transient String __type;
    public int State;
}
