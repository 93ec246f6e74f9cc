package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseRestrictionSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSystemUpdatePolicy;

import java.util.HashMap;
import java.util.Locale;

import org.tinylog.Logger;

public class RestrictionProfileLogicHelper
{
    protected static final String ALLOW_MODIFY_ACCOUNTS_INVENTORY_NAME = "AllowModifyAccounts";

    private static final String PERSONAL_GOOGLE_ACCOUNTS_ALLOWED_INVENTORY_NAME =
        "PersonalGoogleAccountsAllowed";

    private final Context context;
    private final Factory factory;
    private final DevicePolicyManager mDPM;
    private final ComponentName mAdminName;
    private final IPreferencesUtil sharedPreferencesUtil;
    private final boolean isDeviceOwner;
    private final boolean isProfileOwner;
    private final boolean isFullyManagedDevice;
    private final boolean isWorkProfile;
    private final boolean isDedicatedDevice;

    private final int serverVersion;

    public RestrictionProfileLogicHelper(final Context _context, final Factory _factory)
    {
        context = _context;
        factory = _factory;
        mDPM = factory.getDevicePolicyManager();
        mAdminName = factory.getAdminComponentName();
        sharedPreferencesUtil = factory.getPreferencesUtil();
        final ProvisioningStateUtil provisioningStateUtil = factory.getProvisioningStateUtil();
        isDeviceOwner = provisioningStateUtil.isDeviceOwnerTelledexDPC();
        isProfileOwner = provisioningStateUtil.isProfileOwnerTelledexDPC();
        isFullyManagedDevice = provisioningStateUtil.getEnrollmentMode() == EnrollmentMode.FullyManagedDevice;
        isWorkProfile = provisioningStateUtil.getEnrollmentMode() == EnrollmentMode.WorkProfile;
        isDedicatedDevice = provisioningStateUtil.getEnrollmentMode() == EnrollmentMode.DedicatedDevice;
        serverVersion = factory.getUtil().getServerVersion();
    }

    /**
     * Fetches the {@link SystemUpdatePolicy} from
     * {@link DevicePolicyManager#getSystemUpdatePolicy()} and adds it to the
     * settings {@link HashMap} to make it available to the server.
     *
     * @param _settings
     *            The local setting {@link HashMap} to which the data should be
     *            written.
     */
    void addSystemUpdatePolicy(final HashMap<String, String> _settings)
    {
        final SystemUpdatePolicy systemUpdatePolicy = mDPM.getSystemUpdatePolicy();
        String value;
        // With no policy set on the device, the Default value is reported so the key is always
        // present in the map.
        if (systemUpdatePolicy == null)
        {
            _settings.put(
                "SystemUpdatePolicy",
                AndroidEnterpriseSystemUpdatePolicy.Default.getValue() + "");
            return;
        }

        switch (systemUpdatePolicy.getPolicyType())
        {
            case SystemUpdatePolicy.TYPE_POSTPONE:
                value = AndroidEnterpriseSystemUpdatePolicy.Postpone.getValue() + "";
                break;
            case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                value = AndroidEnterpriseSystemUpdatePolicy.Automatic.getValue() + "";
                break;
            case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                // Windowed policies are encoded as "<enum value>-HH:MM-HH:MM", with start and end
                // given as minutes of the day; for example, a start of 135 becomes "02:15" (135 /
                // 60 = 2, 135 % 60 = 15).
                value = String.format("%s-%s-%s",
                    AndroidEnterpriseSystemUpdatePolicy.Windowed.getValue(),
                    String.format(Locale.US, "%02d",
                        systemUpdatePolicy.getInstallWindowStart() / 60)
                        + ":"
                        + String.format(Locale.US, "%02d",
                            systemUpdatePolicy.getInstallWindowStart() % 60),
                    String.format(Locale.US, "%02d",
                        systemUpdatePolicy.getInstallWindowEnd() / 60)
                        + ":"
                        + String.format(Locale.US, "%02d",
                            systemUpdatePolicy.getInstallWindowEnd() % 60));
                break;
            // Policy types not mapped above are also reported as Default.
            default:
                value = AndroidEnterpriseSystemUpdatePolicy.Default.getValue() + "";
                break;
        }
        _settings
            .put("SystemUpdatePolicy", value);
    }

    /**
     * Gets inventory data if personal Google Accounts are allowed (and can be
     * added) or not. This value is calculated from {@link #ALLOW_MODIFY_ACCOUNTS_INVENTORY_NAME}
     * and the managed account types that are returned from
     * {@link DevicePolicyManager#getAccountTypesWithManagementDisabled()}.
     *
     * @param _settings
     *            The local setting {@link HashMap} to which the data should be
     *            written.
     */
    void checkPersonalGoogleAccountsForbidden(final HashMap<String, String> _settings)
    {
        // Only the exact string "false" (any case) short-circuits; a missing or other value falls
        // through to the account-type check.
        if ("false".equalsIgnoreCase(_settings.get(ALLOW_MODIFY_ACCOUNTS_INVENTORY_NAME)))
        {
            _settings.put(PERSONAL_GOOGLE_ACCOUNTS_ALLOWED_INVENTORY_NAME, "false");
            return;
        }

        final String[] disabledAccountTypes = this.mDPM.getAccountTypesWithManagementDisabled();

        // A null or empty array means no account type is blocked, so Google accounts are reported
        // as allowed.
        if (disabledAccountTypes != null
            && disabledAccountTypes.length > 0)
        {
            for (final String accountType : disabledAccountTypes)
            {
                // Matching is case-insensitive and only the plain "com.google" type counts here;
                // "com.google.work" does not affect the result.
                if ("com.google".equalsIgnoreCase(accountType))
                {
                    _settings.put(PERSONAL_GOOGLE_ACCOUNTS_ALLOWED_INVENTORY_NAME, "false");
                    return;
                }
            }
        }

        _settings.put(PERSONAL_GOOGLE_ACCOUNTS_ALLOWED_INVENTORY_NAME, "true");
    }

    /**
     * Gets the status of the <a href=
     * "https://developer.android.com/reference/android/app/admin/DevicePolicyManager.html#getAutoTimeRequired()">"Force
     * Automatic Time"</a> setting and writes it to the settings map.
     *
     * @param _settings
     *            The local setting {@link HashMap} to which the data should be
     *            written.
     */
    void getAutoTimeRequired(final HashMap<String, String> _settings)
    {

        boolean autoTimeRequired;
        // Below Android 11 the legacy getter is used; when the DPC is not device owner, the value
        // is read only from Android 8 on, and otherwise nothing is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            if (!isDeviceOwner
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                return;
            }
            autoTimeRequired = mDPM.getAutoTimeRequired();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && isDeviceOwner)
        {
            autoTimeRequired = mDPM.getAutoTimeEnabled(mAdminName);
        }
        else
        {
            return;
        }
        _settings
            .put(
                "SetAutoTimeRequired",
                autoTimeRequired +
                    "");
    }

    /**
     * Enforces the Android System to <a href=
     * "https://developer.android.com/reference/android/app/admin/DevicePolicyManager.html#setAutoTimeRequired(android.content.ComponentName,%20boolean)">automatically
     * detect the time</a>.
     *
     * <em><b>ATTENTION:</b></em> Below Android 11 this setting is only applied if system is in device
     * owner mode or if the device is running Android 8 or above.
     * From Android 11 on it is only applied in device owner mode.
     *
     * @param _timeZoneRequired
     *            true if the time is forced to be detected automatically,
     *            otherwise false.
     */
    void setAutoTimeRequired(final boolean _timeZoneRequired)
    {
        // These version and owner checks mirror getAutoTimeRequired, so a value is only set where
        // it can also be read back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            if (isDeviceOwner
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                mDPM.setAutoTimeRequired(
                    mAdminName, _timeZoneRequired);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && isDeviceOwner)
        {
            mDPM.setAutoTimeEnabled(mAdminName, _timeZoneRequired);
        }
    }

    /**
     * Sets the status of the system backup functionality. If the value equals
     * true, then backups are allowed. Otherwise it's not allowed. Invokes
     * {@link DevicePolicyManager#setBackupServiceEnabled(ComponentName, boolean)}.
     *
     * @param _value
     *            TRUE if backups are allowed. FALSE if not allowed.<br>
     *            If the server version is below 191 backup is forbidden.
     */
    public void setBackupServiceEnabled(boolean _value)
    {
        // Servers below version 191 always get backups turned off, whatever value is passed in.
        if (serverVersion < Util.SERVER_VERSION_19R1)
        {
            _value = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The preference is saved only after the DPM call succeeds, so a SecurityException
            // leaves the stored value unchanged.
            try
            {
                mDPM.setBackupServiceEnabled(mAdminName, _value);
                sharedPreferencesUtil.save(
                    "AllowGoogleDriveBackup", String.valueOf(_value));
            }
            catch (final SecurityException e)
            {
                Logger
                    .warn(
                        "AllowGoogleDriveBackup is not allowed. This is a known bug on some devices.");
            }
        }
    }

    /**
     * If private Google Accounts are not allowed,
     * {@link DevicePolicyManager#setAccountManagementDisabled(ComponentName, String, boolean)}
     * disables the work account type (com.google.work) and sets the Google
     * account type (com.google) according to _googleAccountsDisabled.
     * If the server version is below 191, both are disabled.
     *
     * @param _allowPrivateAccounts If true nothing is changed.
     * @param _googleAccountsDisabled Whether account management of the Google
     *            account type gets disabled.
     */
    void setPrivateGoogleAccountAddingEnabled(
        boolean _allowPrivateAccounts,
        boolean _googleAccountsDisabled)
    {
        // Servers below version 191 force the most restrictive case: the work account type and the
        // Google account type are both disabled.
        if (this.serverVersion < Util.SERVER_VERSION_19R1)
        {
            _allowPrivateAccounts = false;
            _googleAccountsDisabled = true;
        }

        // When private accounts are allowed, nothing is called, so earlier account restrictions
        // stay as they were.
        if (!_allowPrivateAccounts) // if private Google Accounts are forbidden
        {
            mDPM.setAccountManagementDisabled(
                mAdminName, "com.google.work", true);
            mDPM.setAccountManagementDisabled(
                mAdminName, "com.google", _googleAccountsDisabled);
        }
    }

    /**
     * Sets the System Update Policy.
     *
     * @param _specificConfiguration
     *            From this object we use the contained
     *            {@link AndroidEnterpriseRestrictionSpecificConfiguration#AndroidEnterpriseSystemUpdatePolicy}<br>
     *            If the policy is {@link AndroidEnterpriseSystemUpdatePolicy#Windowed},
     *            then the
     *            parameters
     *            {@link AndroidEnterpriseRestrictionSpecificConfiguration#SystemUpdatePolicyWindowedStart} and
     *            {@link AndroidEnterpriseRestrictionSpecificConfiguration#SystemUpdatePolicyWindowedEnd} are used.
     */
    void setSystemUpdatePolicy(final AndroidEnterpriseRestrictionSpecificConfiguration _specificConfiguration)
    {
        SystemUpdatePolicy policy = null;

        // A null policy returns before setSystemUpdatePolicy, so the policy already on the device
        // is kept.
        if (_specificConfiguration.AndroidEnterpriseSystemUpdatePolicy == null)
        {
            Logger.debug("AndroidEnterpriseSystemUpdatePolicy is null");
            return;
        }

        switch (_specificConfiguration.AndroidEnterpriseSystemUpdatePolicy)
        {
            case Automatic:
                policy = factory.getSystemUpdatePolicyProxy().createAutomaticInstallPolicy();
                break;
            case Postpone:
                policy = factory.getSystemUpdatePolicyProxy().createPostponeInstallPolicy();
                break;
            case Windowed:
                // The window times are expected as "H:MM" strings and converted to minutes of the
                // day; for example, "02:30" becomes 2 * 60 + 30 = 150. A missing colon or
                // non-numeric part throws.
                final int start = Integer.parseInt(
                    _specificConfiguration.SystemUpdatePolicyWindowedStart.split(":")[0]) * 60
                    + Integer.parseInt(
                        _specificConfiguration.SystemUpdatePolicyWindowedStart.split(":")[1]);
                final int end = Integer.parseInt(
                    _specificConfiguration.SystemUpdatePolicyWindowedEnd.split(":")[0]) * 60
                    + Integer.parseInt(
                        _specificConfiguration.SystemUpdatePolicyWindowedEnd.split(":")[1]);

                policy = factory.getSystemUpdatePolicyProxy().createWindowedInstallPolicy(start, end);
                break;
        }

        // Enum values without a case leave policy null, which is passed on to
        // setSystemUpdatePolicy as is.
        mDPM.setSystemUpdatePolicy(DeviceAdminReceiver.getComponentName(context), policy);
    }

    /**
     * Wraps the static factory methods of {@link SystemUpdatePolicy}.
     */
    public static class SystemUpdatePolicyProxy
    {

        public SystemUpdatePolicy createAutomaticInstallPolicy()
        {
            return SystemUpdatePolicy.createAutomaticInstallPolicy();
        }

        public SystemUpdatePolicy createPostponeInstallPolicy()
        {
            return SystemUpdatePolicy.createPostponeInstallPolicy();
        }

        public SystemUpdatePolicy createWindowedInstallPolicy(int _minutesOfDayStart,
            int _minutesOfDayEnd)
        {
            return SystemUpdatePolicy.createWindowedInstallPolicy(
                _minutesOfDayStart, _minutesOfDayEnd);
        }
    }
}
