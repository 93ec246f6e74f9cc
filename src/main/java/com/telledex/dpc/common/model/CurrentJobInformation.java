/*
 * Mutable record of a current job step: the job instance and step ids, the UUID of the worker
 * executing the step, and two separate failure counters. The constructor sets every field at once
 * without validation, and the setters overwrite single fields afterwards. hasCurrentJobInstanceId
 * is the only derived query, telling whether a job instance id is present.
 */
package com.telledex.dpc.common.model;

import com.telledex.dpc.common.Strings;

import java.util.UUID;

public class CurrentJobInformation {

    private String currentJobInstanceId;
    private String currentJobStepId;
    private UUID currentJobStepExecutorWorkerId;

    /**
     * The counters track failed execution and failed transmission attempts separately; this class
     * never increments them itself, so any change goes through the setters, which accept any int,
     * including negative values.
     */
    private int counterFailedExecutionAttempts;
    private int counterFailedTransmissionAttempts;

    /**
     * Values are stored exactly as passed, so a null id or worker UUID stays null until a setter
     * replaces it.
     */
    public CurrentJobInformation(String currentJobInstanceId, String currentJobStepId, UUID currentJobStepExecutorWorkerId,
                                 int counterFailedExecutionAttempts, int counterFailedTransmissionAttempts) {
        this.currentJobInstanceId = currentJobInstanceId;
        this.currentJobStepId = currentJobStepId;
        this.currentJobStepExecutorWorkerId = currentJobStepExecutorWorkerId;
        this.counterFailedExecutionAttempts = counterFailedExecutionAttempts;
        this.counterFailedTransmissionAttempts = counterFailedTransmissionAttempts;
    }

    public int getCounterFailedExecutionAttempts() {
        return counterFailedExecutionAttempts;
    }

    public int getCounterFailedTransmissionAttempts() {
        return counterFailedTransmissionAttempts;
    }

    public String getCurrentJobInstanceId() {
        return currentJobInstanceId;
    }

    public UUID getCurrentJobStepExecutorWorkerId() {
        return currentJobStepExecutorWorkerId;
    }

    public String getCurrentJobStepId() {
        return currentJobStepId;
    }

    /**
     * Returns the negation of Strings.isEmptyOrWhitespace, so an id that check treats as empty or
     * blank counts as no current job instance.
     */
    public boolean hasCurrentJobInstanceId() {
        return !Strings.isEmptyOrWhitespace(currentJobInstanceId);
    }

    public void setCounterFailedExecutionAttempts(int counterFailedExecutionAttempts) {
        this.counterFailedExecutionAttempts = counterFailedExecutionAttempts;
    }

    public void setCounterFailedTransmissionAttempts(int counterFailedTransmissionAttempts) {
        this.counterFailedTransmissionAttempts = counterFailedTransmissionAttempts;
    }

    public void setCurrentJobInstanceId(String currentJobInstanceId) {
        this.currentJobInstanceId = currentJobInstanceId;
    }

    public void setCurrentJobStepExecutorWorkerId(UUID currentJobStepExecutorWorkerId) {
        this.currentJobStepExecutorWorkerId = currentJobStepExecutorWorkerId;
    }

    public void setCurrentJobStepId(String currentJobStepId) {
        this.currentJobStepId = currentJobStepId;
    }
}
