/*
 * Kinds of request, each bound to a distinct integer code running from 0 for Unknown to 21 in
 * declaration order.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum RequestType {
    Unknown(0),
    RunJob(1),
    ReportState(2),
    GetState(3),
    GetComplianceState(4),
    SetManagedState(5),
    UpdatePushToken(6),
    HardwareInventoryData(7),
    LogFileData(8),
    GetJob(9),
    SetJobFinished(10),
    GetAppIcon(11),
    GetKioskList(12),
    InstallApplication(13),
    UnEnroll(14),
    GetLogFile(15),
    RequestExecutableJobs(16),
    GetGeofenceData(17),
    GetIconForAppRule(18),
    GetSCEPCertificate(19),
    ValidateClientCertificate(20),
    TransferGatewayConfiguration(21);

    /**
     * Codes are given explicitly, so adding or reordering constants does not change what existing
     * ones serialize to.
     */
    private int value;

    RequestType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
