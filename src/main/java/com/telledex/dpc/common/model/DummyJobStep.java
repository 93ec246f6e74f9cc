/*
 * Empty subclass of JobStepInstanceAndroid that adds no fields or behavior, so an instance carries
 * only inherited state.
 */
package com.telledex.dpc.common.model;

import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;

public class DummyJobStep extends JobStepInstanceAndroid {
}
