/*
 * Common base type for results, such as the one ExecutionResultContainer.PostResult holds.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ExecutionResult {
    transient public String __type;
}
