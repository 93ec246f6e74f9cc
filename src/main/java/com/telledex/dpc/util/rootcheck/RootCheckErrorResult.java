/*
 * Pairs an error message with the root check API that produced it; the no-argument form gives an
 * empty message and the type Unknown.
 */
package com.telledex.dpc.util.rootcheck;

/**
 * Result class used for error information or status when any action was taken about a
 * root check.
 */
public class RootCheckErrorResult
{
    private RootCheckApis usedRootCheckApi;
    private String errorMessage;

    public RootCheckErrorResult()
    {
        usedRootCheckApi = RootCheckApis.Unknown;
        errorMessage = "";
    }
    public RootCheckErrorResult(RootCheckApis usedApi, String message)
    {
        usedRootCheckApi = RootCheckApis.Unknown;
        usedRootCheckApi = usedApi;
        errorMessage = message;
    }

    @Override
    public String toString()
    {
        String fullString;

        // A null message is replaced by fixed text, e.g. for PlayIntegrity: "Empty error message.
        // Used root check api type: PlayIntegrity".
        if (errorMessage != null) {
            fullString = errorMessage + " Used root check api type: " + usedRootCheckApi.name();
        } else {
            fullString = "Empty error message. Used root check api type: " + usedRootCheckApi.name();
        }
        return fullString;
    }
}
