package com.telledex.dpc.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.rest.DataTransferObjects.JobInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepDirectTask;
import com.telledex.dpc.rest.DataTransferObjects.JobstepHardwareInventory;
import com.telledex.dpc.rest.DataTransferObjects.JobstepWifiSettingConfiguration;

import org.junit.Test;

public class JobJsonParsingTest {
    private static final String STEPS = "[{'__type':'JobstepHardwareInventory:#Telledex.Bms.Endpoints.Android','JobStepId':'s1'},"
            + "{'__type':'JobstepDirectTask:#Telledex.Bms.Endpoints.Android','JobStepId':'s2','Task':'lock'},"
            + "{'__type':'JobstepWifiSettingConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps','JobStepId':'s3',"
            + "'genericWifiConfiguration':{'__type':'GenericWifiConfiguration:#Telledex.Bms.Common.Profile','wifiSettings':{'ssid':'office'%s}}}]";

    private static String job(String extra) {
        return ("{'JobInstanceId':'j1','ServerVersion':'24R2','JobSteps':" + String.format(STEPS, extra) + "}").replace('\'', '"');
    }

    @Test
    public void stepsBecomeTheirClasses() {
        JobInstanceAndroid job = GsonUtil.fromJson(job(""), JobInstanceAndroid.class, true);
        assertEquals("j1", job.JobInstanceId);
        assertTrue(job.JobSteps.get(0) instanceof JobstepHardwareInventory);
        assertEquals("lock", ((JobstepDirectTask) job.JobSteps.get(1)).Task);
        assertEquals("office", ((JobstepWifiSettingConfiguration) job.JobSteps.get(2)).genericWifiConfiguration.wifiSettings.ssid);
    }

    @Test(expected = UnknownProperyException.class)
    public void unknownNestedPropertyFailsInStrictMode() {
        GsonUtil.fromJson(job(",'colour':'red'"), JobInstanceAndroid.class, true);
    }
}
