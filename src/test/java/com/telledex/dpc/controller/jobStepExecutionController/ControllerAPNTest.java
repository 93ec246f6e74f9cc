package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.data.ApnSetting;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DevicePolicyManagerShadow;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The APN step: an override APN on a fully managed device, updated by name, removed by a profile uninstall step. */
@RunWith(RobolectricTestRunner.class)
public class ControllerAPNTest {
    /**
     * %s is the APN name, so two runs can differ only in it. mcc 262 and mnc 1 become operator
     * "26201". 'default,supl' becomes TYPE_DEFAULT | TYPE_SUPL.
     */
    private static final String STEP = "{'__type':'JobstepAPNConfiguration:#Telledex.Bms.Endpoints.Android','JobStepId':'a1',"
            + "'profileIdentifier':'apn','profileEntryId':'1','genericAPNConfiguration':{'__type':'GenericAPNConfiguration:#Telledex.Bms.Common.Profile',"
            + "'apnSettings':{'displayname':'Company','name':'%s','username':'user','password':'secret','authenticationType':'PAP'},"
            + "'specificConfigurations':[{'__type':'AndroidEnterpriseAPNSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions',"
            + "'apnTypesList':'default,supl','proxy':'proxy.example.com','proxyPort':8080,'mmsc':'http://mms.example.com','mmsProxy':'mms.example.com',"
            + "'mmsPort':8081,'mcc':262,'mnc':1,'protocol':'IPv4v6'}]}}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(context);

    @Test
    public void apnIsAddedThenUpdatedByItsNameAndTheUninstallRemovesIt() throws Exception {
        // Override APNs are only set on a fully managed device.
        shadowOf(dpm).setDeviceOwner(admin);

        assertTrue(JobSteps.run(context, String.format(STEP, "internet.example.com")).get(0).isSuccess());
        List<ApnSetting> apns = dpm.getOverrideApns(admin);
        assertEquals(1, apns.size());
        ApnSetting apn = apns.get(0);
        assertEquals("internet.example.com", apn.getApnName());
        assertEquals("proxy.example.com", apn.getProxyAddressAsString());
        assertEquals("mms.example.com", apn.getMmsProxyAddressAsString());
        assertEquals(8080, apn.getProxyPort());
        // The mnc is zero-padded to two digits: 262 and 1 give "26201".
        assertEquals("26201", apn.getOperatorNumeric());
        assertEquals(ApnSetting.TYPE_DEFAULT | ApnSetting.TYPE_SUPL, apn.getApnTypeBitmask());
        assertEquals(ApnSetting.AUTH_TYPE_PAP, apn.getAuthType());
        assertEquals(ApnSetting.PROTOCOL_IPV4V6, apn.getProtocol());
        // The shadow flag records whether override APNs were switched on.
        assertTrue(DevicePolicyManagerShadow.overrideApnsEnabled);

        // Same profile and entry with a new name: the APN is replaced, so the count stays 1.
        assertTrue(JobSteps.run(context, String.format(STEP, "internet2.example.com")).get(0).isSuccess());
        apns = dpm.getOverrideApns(admin);
        assertEquals(1, apns.size());
        assertEquals("internet2.example.com", apns.get(0).getApnName());

        // "apn" matches the profileIdentifier in STEP; the uninstall must also switch override
        // APNs off.
        assertTrue(JobSteps.run(context, JobSteps.profileUninstall("apn")).get(0).isSuccess());
        assertTrue(dpm.getOverrideApns(admin).isEmpty());
        assertFalse(DevicePolicyManagerShadow.overrideApnsEnabled);
    }

    @Test
    public void apnIsRefusedInAWorkProfile() throws Exception {
        // A profile owner stands for a work profile; the step must fail without writing an APN.
        shadowOf(dpm).setProfileOwner(admin);

        ControllerExecutionResult result = JobSteps.run(context, String.format(STEP, "internet.example.com")).get(0);
        assertFalse(result.isSuccess());
        assertEquals(ErrorCode.APNProfileJobForWorkProfileNotPossible, result.getErrorCode());
        assertTrue(dpm.getOverrideApns(admin).isEmpty());
    }
}
