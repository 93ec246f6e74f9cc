/*
 * Gathers a snapshot of the device's hardware, network, telephony, storage, certificate, WiFi and
 * permission state into one AndroidHardwareInventory object for reporting. The public
 * getHardwareInventoryData first runs createHardwareInventory, which fills CPU, memory, storage,
 * identifiers, display, features and network addresses. It then adds policy configurations,
 * configured WiFi networks, serials, override APNs, permission states and biometric status. CPU
 * and memory figures come from reading files under /proc and /sys through a cat child process;
 * most other values come from Android system services, each guarded so that a failing source
 * leaves its field empty, zero or at a fallback instead of aborting the inventory. The static
 * lockObject is shared across instances and is used to wait for WiFi to come up when networks must
 * be listed while WiFi is off.
 */
package com.telledex.dpc.controller.logic;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.ApOpsUtil;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.SettingsConstants;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.controller.controllerutility.PolicyUtility;
import com.telledex.dpc.persistence.databases.WiFiSuggestionsInstalledDatabase;
import com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper;
import com.telledex.dpc.persistence.entities.WiFiSuggestionsInstalled;
import com.telledex.dpc.receiver.WifiActivationReceiver;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseWifiSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidHardwareInventory;
import com.telledex.dpc.rest.DataTransferObjects.AndroidOtherSettingsConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.Enums.BiometricAuthentication;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.GenericWifiConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.JobstepWifiSettingConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.ProcessorInformationHolder;
import com.telledex.dpc.rest.DataTransferObjects.SpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.WifiConfigurationInventory;
import com.telledex.dpc.util.X509Utils;
import com.telledex.dpc.wrapper.AndroidJobstepResultWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.tinylog.Logger;

/**
 * This class provides methods to get information regarding the current hardware
 * of a device.
 */
public class HardwareInventoryLogic {

	/**
	 * Selector passed to getCPUFrequency to read a core's cpuinfo_min_freq file; CPU_FREQ_MAX
	 * selects cpuinfo_max_freq, and any other value makes getCPUFrequency return 0.
	 */
	private static final int CPU_FREQ_MIN = 0;
	private static final int CPU_FREQ_MAX = 1;
	/**
	 * Set once in the constructor and used by nearly every collector to reach system services,
	 * permissions and preferences.
	 */
	private Context context;
	private final Factory factory;
	private final ApOpsUtil apOpsUtil;

	/**
	 * Fetched once in the constructor for the permission-state helpers; getInstalledOverrideAPNs
	 * and getMacAddr fetch their own policy manager from the context they are given.
	 */
	private final DevicePolicyManager mDevicePolicyManager;
	/**
	 * Static monitor shared by all instances: getAllWifiConfigurationsPreQ waits on it after
	 * switching WiFi on, and it is handed to the WifiActivationReceiver constructed just before
	 * that.
	 */
	private static final Object lockObject = new Object();

	/**
	 * @param context The context used to access system services.
	 */
	public HardwareInventoryLogic(Context context) {
		// The Factory and ApOpsUtil helpers are built from the same context that every later
		// collector call uses.
		this.context = context;
		this.factory = new Factory(context);
		this.apOpsUtil = new ApOpsUtil(context);
		this.mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * Below Android Q nothing is added. Otherwise the value is the integer grant state the policy
	 * manager reports for this app's background location permission, stored as a decimal string.
	 */
	private void AddBackgroundPermissionState(HashMap<String, String> result) {
		int state;

		if (BuildVersionUtil.getSDK_INT() >= android.os.Build.VERSION_CODES.Q) {
			state = mDevicePolicyManager.getPermissionGrantState(DeviceAdminReceiver.getComponentName(context), context.getPackageName(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			result.putIfAbsent("BackgroundLocationPermission", state + "");
		}

	}

	/**
	 * Always adds LocationServicesSetting, reduced to two values: any enabled mode is written as
	 * LOCATION_MODE_HIGH_ACCURACY and disabled as LOCATION_MODE_OFF, both as decimal strings. On
	 * Android P and later the LocationManager answers directly; before that the secure
	 * LOCATION_MODE setting is read with off as default, so battery-saving or sensors-only modes
	 * are also reported as high accuracy.
	 */
	private void AddGlobalLocationPermissionState(HashMap<String, String> result) {
		boolean enabled;

		if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.P) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			enabled = locationManager.isLocationEnabled();
		} else {
			int state = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
			enabled = state != Settings.Secure.LOCATION_MODE_OFF;
		}

		result.put("LocationServicesSetting", (enabled ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF) + "");
	}

	/**
	 * Adds the app-op mode for WiFi control as a decimal string on Android P and later; on older
	 * releases the map is left unchanged.
	 */
	private void AddWifiControlSpecialAppAccessState(HashMap<String, String> result) {
		int mode;

		if (BuildVersionUtil.getSDK_INT() >= android.os.Build.VERSION_CODES.P) {
			mode = apOpsUtil.getModeOfWifiControlPermission();
			result.putIfAbsent("WifiControlPermission", mode + "");
		}
	}

	/**
	 * Adds the fine-location app-op mode only when running as profile owner on Android Q or later;
	 * device owners and older releases get no entry.
	 */
	private void AddWorkProfileLocationPermissionState(HashMap<String, String> result) {
		int mode;

		if (BuildVersionUtil.getSDK_INT() >= android.os.Build.VERSION_CODES.Q && mDevicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
			mode = apOpsUtil.getModeForSpecificPermission(AppOpsManager.OPSTR_FINE_LOCATION);
			result.putIfAbsent("FineLocationPermissionWorkProfile", mode + "");
		}

	}

	/**
	 * Returns total bytes when getTotal is true, otherwise available bytes, for the file system
	 * holding the given path. A null file and any failure, such as StatFs rejecting a path it
	 * cannot stat, both yield 0, so a 0 may mean either.
	 */
	private long CalculateMemory(File file, boolean getTotal) {
		if (file == null) {
			return 0;
		}
		try {
			StatFs stats = new StatFs(file.getPath());
			long result;
            if (getTotal) {
                result = stats.getTotalBytes();
            } else {
                result = stats.getAvailableBytes();
            }
            return result;
		} catch (Exception e) {
			Logger.error("Memory cannot be calculated.");
			Logger.error(HelperUtils.getStackTraceAsString(e));
			return 0;
		}
	}

	/**
	 * Sets the MAC address first, then fills IP address, mask, DNS servers and gateway from one of
	 * two sources chosen by API level; either source may leave those fields untouched when no
	 * network information is available.
	 */
	@SuppressLint("HardwareIds")
	private void collectWifiSettings(AndroidHardwareInventory hwInventoryData) {
		hwInventoryData.MacAddress = getMacAddr(context);

		// Since Android 13 the ConnectivityManager API is used instead of WifiManager.getDhcpInfo
		if (BuildVersionUtil.getSDK_INT() >= android.os.Build.VERSION_CODES.TIRAMISU) {
			collectWifiSettingsUsingConnectivityManager(hwInventoryData);
		} else {
			collectWifiSettingsUsingWifiManager(hwInventoryData);
		}
	}

	/**
	 * Without an active network or its link properties the method returns before setting any
	 * address field.
	 */
	private void collectWifiSettingsUsingConnectivityManager(AndroidHardwareInventory hwInventoryData) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Network activeNetwork = connectivityManager.getActiveNetwork();
		if (activeNetwork == null) return;

		LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
		if (linkProperties == null) return;

		// Loopback and IPv6 addresses are skipped, so a link that has only IPv6 addresses leaves
		// IpAddress and NetworkMask unset.
		for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
			InetAddress address = linkAddress.getAddress();
			if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
				// Only return the first valid IPv4 address
				hwInventoryData.IpAddress = address.getHostAddress();
				hwInventoryData.NetworkMask = getSubnetMask(linkAddress.getPrefixLength());
				break;
			}
		}

		List<InetAddress> dnsServers = linkProperties.getDnsServers();
		// At most two DNS servers are reported: three servers give a count of 2 and the third is
		// ignored, and with none both DNS fields stay unset.
		int minDnsCount = Math.min(dnsServers.size(), 2);
		if (minDnsCount >= 1) hwInventoryData.FirstDns = dnsServers.get(0).getHostAddress();
		if (minDnsCount >= 2) hwInventoryData.SecondDns = dnsServers.get(1).getHostAddress();

		// The first route that has a gateway supplies DefaultGateWay. This method runs only on
		// Android 13 and later, so the API-level test inside always passes here.
		for (RouteInfo routeInfo : linkProperties.getRoutes()) {
			// hasGateway is only available since Android 10
			if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.Q && routeInfo.hasGateway()) {
				hwInventoryData.DefaultGateWay = routeInfo.getGateway().getHostAddress();
				break;
			}
		}
	}

	/**
	 * DhcpInfo holds each IPv4 value as an int in little-endian byte order, which formatIpAddress
	 * converts; a field the DHCP info leaves at 0 is reported as 0.0.0.0.
	 */
	@SuppressWarnings("deprecation")
	private void collectWifiSettingsUsingWifiManager(AndroidHardwareInventory hwInventoryData) {
		WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifimanager == null) return;

		DhcpInfo dhcpInfo = wifimanager.getDhcpInfo();
		if (dhcpInfo == null) return;

		hwInventoryData.IpAddress = formatIpAddress(dhcpInfo.ipAddress);
		hwInventoryData.NetworkMask = formatIpAddress(dhcpInfo.netmask);
		hwInventoryData.FirstDns = formatIpAddress(dhcpInfo.dns1);
		hwInventoryData.SecondDns = formatIpAddress(dhcpInfo.dns2);
		hwInventoryData.DefaultGateWay = formatIpAddress(dhcpInfo.gateway);
	}

	/**
	 * Fills the base inventory in a fixed order; each helper catches its own failures, so one
	 * unreadable source leaves its field at a default while the rest still runs.
	 * getHardwareInventoryData adds the policy, WiFi, serial and permission data afterwards.
	 */
	private AndroidHardwareInventory createHardwareInventory() {
		AndroidHardwareInventory hwInventoryData = new AndroidHardwareInventory();
		hwInventoryData.ProcessorCount = getNumCores();
		// Scans the cores through getCPUFrequency and writes MinProcessorFrequency and
		// MaxProcessorFrequency into the object directly.
		getProcessorFrequencies(hwInventoryData);

		hwInventoryData.ProcessorInformation = getProcessorInformation();

		hwInventoryData.Certificates = getInstalledCertificates();

		hwInventoryData.TotalDeviceRAM = getTotalMem();
		hwInventoryData.AvailableDeviceRAM = getAvailableMem();
		// The IMEI and ICCID helpers take a 1-based number, so 1 and 2 ask for the first and
		// second slot or subscription.
		hwInventoryData.Imei = getDeviceIMEI(1);
		hwInventoryData.Imei2 = getDeviceIMEI(2);
		hwInventoryData.Iccid = getDeviceICCID(1);
		hwInventoryData.Iccid2 = getDeviceICCID(2);
		hwInventoryData.TimeZoneId = TimeZone.getDefault().getID();
		hwInventoryData.InternStorageTotal = getInternalStorageInformation(true);
		hwInventoryData.InternStorageAvailable = getInternalStorageInformation(false);
		// getExternalFilesDirs returns one entry per shared or removable volume, and an entry is
		// null when its volume is unavailable, hence the null check below.
		File[] files = context.getExternalFilesDirs(null);

		if (files != null) {
			for (File f : files) {
				try {
					if (null != f && Environment.isExternalStorageRemovable(f)) {
						// When several volumes are removable each overwrites the previous values,
						// so the last removable volume in the array is the one reported.
						hwInventoryData.RemovableExternStorageTotal = CalculateMemory(f, true);
						hwInventoryData.RemovableExternStorageAvailable = CalculateMemory(f, false);
					}
				} catch (Exception remEx) {
					Logger.error(String.format(Locale.US, "Unexpected exception occurred while checking file '%s' for being an SD card file", f));
				}
			}
		}
		hwInventoryData.DeviceModel = Build.MODEL;
		hwInventoryData.Manufacturer = Build.MANUFACTURER;
		hwInventoryData.NetworkType = getPhoneType();

		collectWifiSettings(hwInventoryData);

		hwInventoryData.Resolution = getDisplayResolution();
		// Each system feature name is copied into the list in the order the package manager
		// returns them.
		FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
		if (null != features) {
			hwInventoryData.AvailableFeatures = new ArrayList<>(features.length);

			for (FeatureInfo feature : features) {
				hwInventoryData.AvailableFeatures.add(feature.name);
			}
		}

		// Removes null names; the platform reports the supported OpenGL ES version as a
		// FeatureInfo whose name is null.
		hwInventoryData.AvailableFeatures.removeAll(Collections.singletonList(null));
		// Fills phone numbers, carriers and CurrentNetworkType; NetworkType above comes separately
		// from getPhoneType.
		fillTelephoneinformation(hwInventoryData);
		hwInventoryData.AndroidApiLevel = BuildVersionUtil.getSDK_INT();
		hwInventoryData.AndroidVersion = BuildVersionUtil.getAndroidVersion();
		hwInventoryData.AndroidKernelVersion	= java.lang.System.getProperty("os.version");

		PreferencesUtil preferencesUtil = new PreferencesUtil(context);

		hwInventoryData.Oscd = new AndroidOtherSettingsConfiguration();
		// Reports the polling interval stored under POLLING_INTERVAL, falling back to the default
		// constant when the preference has never been written.
		hwInventoryData.Oscd.PollingInterval = preferencesUtil.getInt("POLLING_INTERVAL", SettingsConstants.POLLING_INTERVAL_SECONDS_DEFAULT);

		return hwInventoryData;
	}

	@SuppressLint({"HardwareIds", "SwitchIntDef"})
	private void fillTelephoneinformation(AndroidHardwareInventory hwInventoryData) {
		// On Android R and later a missing READ_PHONE_NUMBERS permission, and on any release a
		// missing READ_PHONE_STATE permission, ends the method before anything is set, including
		// CurrentNetworkType.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
				Logger.error("Cannot getLine1Number - Permission READ_PHONE_NUMBERS not granted or revoked");
				return;
			}

			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Logger.error("Cannot getActiveSubscriptionInfoList - Permission READ_PHONE_STATE not granted or revoked");
				return;
			}

			SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
			// With two or more active subscriptions only the first two in list order are reported;
			// with exactly one only the first fields are set; with none or a null list the
			// TelephonyManager or the default subscription is the fallback. Android 13 and later
			// read numbers through SubscriptionManager.getPhoneNumber, older releases from the
			// subscription or the line-1 number.
			if (subscriptionInfoList != null && subscriptionInfoList.size() >= 2) {

				if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.TIRAMISU) {
					hwInventoryData.PhoneNumber = subscriptionManager.getPhoneNumber(subscriptionInfoList.get(0).getSubscriptionId());
					hwInventoryData.PhoneNumber2 = subscriptionManager.getPhoneNumber(subscriptionInfoList.get(1).getSubscriptionId());
				} else {
					hwInventoryData.PhoneNumber = subscriptionInfoList.get(0).getNumber();
					hwInventoryData.PhoneNumber2 = subscriptionInfoList.get(1).getNumber();
				}

				// String.valueOf turns a null carrier name into the text "null" instead of leaving
				// the field null.
				hwInventoryData.NetworkProvider = String.valueOf(subscriptionInfoList.get(0).getCarrierName());
				hwInventoryData.NetworkProvider2 = String.valueOf(subscriptionInfoList.get(1).getCarrierName());

			} else if (subscriptionInfoList != null && subscriptionInfoList.size() >= 1) {

				if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.TIRAMISU) {
					hwInventoryData.PhoneNumber = subscriptionManager.getPhoneNumber(subscriptionInfoList.get(0).getSubscriptionId());
				} else {
					hwInventoryData.PhoneNumber = subscriptionInfoList.get(0).getNumber();
				}
				hwInventoryData.NetworkProvider = String.valueOf(subscriptionInfoList.get(0).getCarrierName());

			} else if (tm != null) {

				if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.TIRAMISU) {
					hwInventoryData.PhoneNumber = subscriptionManager.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
				} else {
					hwInventoryData.PhoneNumber = tm.getLine1Number();
				}
				hwInventoryData.NetworkProvider = tm.getNetworkOperatorName();

			}
			// Maps the current data network type to a short label; types not listed here, such as
			// HSUPA or the CDMA variants, and NETWORK_TYPE_UNKNOWN all become "unknown".
			int networkType = (tm != null ? tm.getDataNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN);
			String currentNetworkType;
			switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					currentNetworkType = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					currentNetworkType = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					currentNetworkType = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					currentNetworkType = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					currentNetworkType = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					currentNetworkType = "LTE";
					break;
				case TelephonyManager.NETWORK_TYPE_GSM:
					currentNetworkType = "GSM";
					break;
				case TelephonyManager.NETWORK_TYPE_IWLAN:
					currentNetworkType = "IWLAN";
					break;
				case TelephonyManager.NETWORK_TYPE_NR:
					currentNetworkType = "NR";
					break;
				default:
					currentNetworkType = "unknown";
					break;
			}
			hwInventoryData.CurrentNetworkType = currentNetworkType;
		} catch (Throwable e) {
			// Throwable is caught so that a SecurityException or an API missing on the device only
			// skips the telephone fields.
			Logger.info("Could not phone number and network information");
			Logger.debug(e.getMessage());
		}
	}

	/**
	 * Example: the int 0x04030201 gives the bytes 1, 2, 3, 4 in that order and therefore the text
	 * 1.2.3.4.
	 */
	private String formatIpAddress(int addr) {
		try {
			// The four bytes are taken from the lowest upward, so every value gives exactly 4 bytes.
			InetAddress inet = InetAddress.getByAddress(new byte[]{(byte) addr, (byte) (addr >>> 8), (byte) (addr >>> 16), (byte) (addr >>> 24)});
			return inet.getHostAddress();
		} catch (Exception e) {
			return "0.0.0.0";
		}
	}

	/**
	 * Chooses the WiFi source by API level and provisioning: Android S and later return
	 * WiFiConfigurationLogic.collectWifiConfigurations directly, while older releases use the
	 * work-profile collector for profile owners and getAllWifiConfigurationsPreQ otherwise.
	 */
	private ArrayList<WifiConfigurationInventory> getAllWifiConfigurations(Context context) {
		ArrayList<WifiConfigurationInventory> wifiConfigurationInventoryList;

		if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.S) {
			return new WiFiConfigurationLogic(context).collectWifiConfigurations();
		} else {
			wifiConfigurationInventoryList = new ArrayList<>();
			// Profile owners below Android S inventory the wifi configurations through the work profile
			if(ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)){
				try {
					wifiConfigurationInventoryList = new WiFiConfigurationLogic(context).collectWifiConfigurationsWorkProfile(context);
				} catch (Exception e) {
					// When the work-profile collector throws, the WifiManager listing is cut down
					// to networks that also appear in this app's stored WiFi job steps; contains
					// and indexOf call the wrapper's equals against each inventory entry, so the
					// matching rule lives in WifiConfigurationInventoryWrapper.
					Logger.warn("Using fallback mechanism to inventarise wifi networks");
					ArrayList<WifiConfigurationInventory> inventoryList = getAllWifiConfigurationsPreQ(context);
					ArrayList<WifiConfigurationInventoryWrapper> profileWifiList = getAllWifiConfigurationsFromDB();


					for (WifiConfigurationInventoryWrapper currentWifi : profileWifiList) {
						if (inventoryList.contains(currentWifi)) {
							int indexOfWifiInPersonalAppsList = inventoryList.indexOf(currentWifi);
							wifiConfigurationInventoryList.add(inventoryList.get(indexOfWifiInPersonalAppsList));
						}
					}

				}
			}
			else{

				wifiConfigurationInventoryList = getAllWifiConfigurationsPreQ(context);

			}
		}

		// Because Android S and later already returned above, network suggestions are appended
		// here only on Android Q and R.
		if(BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.Q){
			ArrayList<WifiConfigurationInventory> networkSuggestions = getAllWifiConfigurationsAfterQ(context);
			wifiConfigurationInventoryList.addAll(networkSuggestions);
		}

		return wifiConfigurationInventoryList;
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	private ArrayList<WifiConfigurationInventory> getAllWifiConfigurationsAfterQ(Context context) {
		// Each installed suggestion becomes an entry whose SSID text is the stored SSID, followed
		// by " (BSSID: ...)" with the BSSID upper-cased when a non-empty BSSID is stored; no other
		// fields are filled.
		List<WiFiSuggestionsInstalled> listInstalled = WiFiSuggestionsInstalledDatabase.getInstance(context).wiFiSuggestionsInstalledDAO().getAll();
		ArrayList<WifiConfigurationInventory> wifiConfigurationInventoryList = new ArrayList<>();
		for (WiFiSuggestionsInstalled networkSuggests : listInstalled) {
			WifiConfigurationInventory wifiConfigurationInventory = new WifiConfigurationInventory();
			wifiConfigurationInventory.SSID = networkSuggests.getSsid()
					+ (networkSuggests.getBssid() == null || networkSuggests.getBssid().equals("") ? "" : " (BSSID: " + networkSuggests.getBssid().toUpperCase(Locale.US) + ")");
			wifiConfigurationInventoryList.add(wifiConfigurationInventory);
		}
		return wifiConfigurationInventoryList;
	}

	/**
	 * Inventories the WiFi networks through the WifiManager, temporarily enabling wifi if it is off.
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<WifiConfigurationInventory> getAllWifiConfigurationsPreQ(Context context) {
		// The location check comes first; when it fails the method returns a single pseudo-entry
		// whose SSID carries the LegacyError text, so the failure is reported through the WiFi
		// list itself.
		@SuppressLint("WifiManagerPotentialLeak") WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WiFiConfigurationLogic wiFiConfigurationLogic = new WiFiConfigurationLogic(context);

		AndroidJobstepResultWrapper locationResult = wiFiConfigurationLogic.checkLocationPermissions(true);
		if (locationResult.ErrorCodeForStep != ErrorCode.OK) {
			ArrayList<WifiConfigurationInventory> errorList = new ArrayList<>();
			WifiConfigurationInventory errorReason = new WifiConfigurationInventory();
			errorReason.SSID = locationResult.LegacyError;

			errorList.add(errorReason);

			return errorList;

		}

		// If WiFi is already on, the list is read directly; otherwise WiFi is switched on, listed
		// and switched off again. A null WifiManager yields an empty list.
		if (wifimanager != null && wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			return wiFiConfigurationLogic.collectWifiConfigurations();
		} else if (wifimanager != null) {

			// The receiver is constructed with the shared lock before WiFi is enabled, so it
			// already exists when the WiFi state changes.
			new WifiActivationReceiver(context, lockObject);
			try {
				// setWifiEnabled is called while holding the lock, so a notify on lockObject
				// cannot run until wait has released it; wait returns on notification or after
				// 15000 ms, and listing proceeds in both cases.
				synchronized (lockObject) {
					wifimanager.setWifiEnabled(true);
					lockObject.wait(15000);
					ArrayList<WifiConfigurationInventory> wifiConfigurationInventoryList = wiFiConfigurationLogic.collectWifiConfigurations();
					wifimanager.setWifiEnabled(false);
					return wifiConfigurationInventoryList;
				}
			} catch (InterruptedException e) {
				// An interrupt or any other failure is logged and falls through to the empty list
				// returned at the end.
				Logger.error("An InterruptedException occurred while gathering wifi information. Exception follows...");
				Logger.error(HelperUtils.getStackTraceAsString(e));
			} catch (Exception e) {
				Logger.error("A general Exception occurred. Exception follows...");
				Logger.error(HelperUtils.getStackTraceAsString(e));
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Reads availMem in bytes from the activity manager's memory info; without an activity manager
	 * the fresh MemoryInfo keeps its default of 0.
	 */
	private double getAvailableMem() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager != null) {
			activityManager.getMemoryInfo(mi);
		}

		return (double) mi.availMem;
	}

	/**
	 * Returns the number read from the core's sysfs cpufreq file, which the kernel gives in kHz,
	 * so 1804800 means about 1.8 GHz. A missing file, empty output, non-numeric text or read error
	 * all give 0, which getProcessorFrequencies treats as the end of the core list.
	 */
	private int getCPUFrequency(int value, int coreNum) {
		int result = 0;
		String fileName;
		switch (value) {
			case CPU_FREQ_MIN:
				fileName = "cpuinfo_min_freq";
				break;
			case CPU_FREQ_MAX:
				fileName = "cpuinfo_max_freq";
				break;
			default:
				fileName = null;
		}

		if (null == fileName) {
			return result;
		}

		// try-with-resources closes the reader and accepts a null resource, which is checked right
		// after.
		try (BufferedReader bufferedReader = getCommandResultStream("/sys/devices/system/cpu/cpu" + coreNum + "/cpufreq/" + fileName)) {
            if (null == bufferedReader) {
                return result;
            }
            String line = bufferedReader.readLine();

			if (line != null) {
                result = Integer.parseInt(line.trim());
            }

			return result;
		} catch (IOException e) {
			Logger.error("An IOException occurred while app was trying to get cpu frequency. Exception follows.");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		} catch (Exception e) {
			Logger.error("A general Exception occurred. Exception follows...");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		}

		return result;
	}

	/**
	 * Returns null when the process cannot be started, and callers treat that as no data. A file
	 * cat cannot read produces empty standard output, so the reader then hits end of stream on its
	 * first read.
	 */
	private BufferedReader getCommandResultStream(final String parameter) {
		// Reads the given file through cat; callers close the returned reader.
		final String[] command = {"/system/bin/cat", parameter};
		ProcessBuilder processBuilder = new ProcessBuilder(command);

		try {
			Process process = processBuilder.start();
			return new BufferedReader(new InputStreamReader(process.getInputStream()));
		} catch (IOException e) {
			Logger.error("An IOException occurred. Exception follows.");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		} catch (Exception e) {
			Logger.error("A general Exception occurred. Exception follows...");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		}
		return null;
	}

	/**
	 * Every value is an integer state or mode in decimal form. On Android S and later at most the
	 * WiFi control entry is reported; the three location entries are added only on older releases.
	 */
	private HashMap<String, String> getCriticalPermissionStates() {
		HashMap<String, String> result = new HashMap<>();
		AddWifiControlSpecialAppAccessState(result);

		if (BuildVersionUtil.getSDK_INT() >= android.os.Build.VERSION_CODES.S) {
			return result;
		}

		AddBackgroundPermissionState(result);
		AddGlobalLocationPermissionState(result);
		AddWorkProfileLocationPermissionState(result);

		return result;
	}

	@SuppressLint("MissingPermission")
	private String getDeviceICCID(int value) {
		// value is 1-based: 2 with two active subscriptions returns the ICCID at index 1, a value
		// larger than the list size gives an empty string, and 0 throws inside and ends in the
		// catch, also returning empty.
		try {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Logger.error("Cannot getIccId - READ_PHONE_STATE permission not granted or revoked");
				return "";
			}

			SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			List<SubscriptionInfo> subsciptionList = subscriptionManager.getActiveSubscriptionInfoList();

			if (subsciptionList != null && value <= subsciptionList.size()) {
				return subsciptionList.get(value - 1).getIccId();
			} else {
				return "";
			}

		} catch (Throwable e) {
			Logger.info("Could not get device ICCID");
			Logger.debug(e.getMessage());
		}
		return "";
	}

	@SuppressLint("NewApi")
	private String getDisplayResolution() {
		// Returns "width x height" in pixels, for example "1080 x 2400". From API level 30 the
		// bounds of the current window metrics are used; before that the real metrics of the
		// default display, which include system decoration areas. Without a window manager the
		// result is empty.
		DisplayMetrics displayMetrics = new DisplayMetrics();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			if (BuildVersionUtil.getSDK_INT() >= 30) {
				final WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
				return windowMetrics.getBounds().width() + " x " + windowMetrics.getBounds().height();
			} else {
				windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
				return displayMetrics.widthPixels + " x " + displayMetrics.heightPixels;
			}

		}
		return "";
	}

	private ArrayList<String> getInstalledCertificates() {
		// Each certificate in AndroidCAStore, covering system and user-installed CAs, becomes one
		// string of its subject name and "Thumbprint: " with its SHA-1 fingerprint, joined by ",
		// "; when both parts are empty an empty string is still added. An exception ends the
		// enumeration but keeps the entries already collected.
		ArrayList<String> certList = new ArrayList<>();
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
			keyStore.load(null);
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				List<String> certDetails = new ArrayList<>();

				// collect all relevant attributes
				if (!Strings.isEmptyOrWhitespace(cert.getSubjectX500Principal().getName()))
					certDetails.add(cert.getSubjectX500Principal().getName());

				String thumbprint = X509Utils.getCertificateSHA1Fingerprint(cert, null);

				if (!Strings.isEmptyOrWhitespace(thumbprint)) {
					certDetails.add("Thumbprint: " + thumbprint);
				}

				certList.add(TextUtils.join(", ", certDetails));
			}
		} catch (IOException |
				NoSuchAlgorithmException |
				KeyStoreException |
				CertificateException e) {
			Logger.error(e.getMessage());
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
		return certList;
	}

	/**
	 * Returns each override APN as "entry name (APN name)"; the list stays empty below Android P
	 * or when this app is not device owner, because getOverrideApns is only queried in that case.
	 */
	private ArrayList<String> getInstalledOverrideAPNs(Context context) {
        ArrayList<String> apnList = new ArrayList<>();

        if (BuildVersionUtil.getSDK_INT() < android.os.Build.VERSION_CODES.P || !ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
            return apnList;
        }

        var dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ApnSetting> apnSettingList = dpm.getOverrideApns(DeviceAdminReceiver.getComponentName(context));

        if (apnSettingList != null) {
            for (ApnSetting apn : apnSettingList) {
                StringBuilder apnBuilder = new StringBuilder();
                apnBuilder.append(apn.getEntryName());
                apnBuilder.append(" (");
                apnBuilder.append(apn.getApnName());
                apnBuilder.append(")");

                String apnInformation = apnBuilder.toString();
                apnList.add(apnInformation);
                Logger.info("APN found: " + apn);
            }
        }

        return apnList;
    }

	/**
	 * The flag is passed on as CalculateMemory's getTotal: true gives the total and false the
	 * available bytes of the data partition.
	 */
	private long getInternalStorageInformation(boolean flag) {
		File directory = Environment.getDataDirectory();
		return CalculateMemory(directory, flag);
	}

	/**
	 * Only a device owner gets the hardware WiFi MAC address from the policy manager; every other
	 * provisioning state, or a missing policy manager, gives an empty string.
	 */
	private static String getMacAddr(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = DeviceAdminReceiver.getComponentName(context);

		if (dpm != null && ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
			return dpm.getWifiMacAddress(componentName);
		}

		return "";
	}

	/**
	 * Looks for the interface named wlan0, ignoring case, and formats its hardware address as
	 * colon-separated upper-case hex pairs; %02X prints a negative byte as its unsigned value, so
	 * 0xAB shows as AB. A wlan0 without a hardware address gives an empty string, while no wlan0
	 * or any exception gives the fixed fallback string.
	 */
	private static String getMacAddrLegacy() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res = new StringBuilder();
				for (byte b : macBytes) {
					res.append(String.format("%02X:", b));
				}

				// Drops the colon left after the last pair.
				if (res.length() > 0) {
					res.deleteCharAt(res.length() - 1);
				}
				return res.toString();
			}
		} catch (Exception ignored) {
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * Counts entries named cpu followed by digits under /sys/devices/system/cpu, so cpu0 to cpu7
	 * count as 8 while cpufreq and cpuidle are excluded. If the directory cannot be listed,
	 * listFiles returns null and the resulting exception leads to the fallback below.
	 */
	private int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a number
				return Pattern.matches("cpu[0-9]+", pathname.getName());
			}
		}

		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/**
	 * @return Returns {@code null} for an unknown phone type or if the phone type cannot be read
	 */
	private String getPhoneType() {
		// A missing TelephonyManager is treated as PHONE_TYPE_NONE, so the result is then "NONE"
		// rather than null.
		String result;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneType = (tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE);
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_CDMA:
					result = "CDMA";
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					result = "GSM";
					break;
				case TelephonyManager.PHONE_TYPE_NONE:
					result = "NONE";
					break;
				default:
					result = null;
					break;
			}

		} catch (Throwable e) {
			Logger.info("Could not get phone type");
			Logger.debug(e.getMessage());
			return null;
		}

		return result;
	}

	/**
	 * Two passes over cores 0, 1, 2 and so on each stop at the first core that reads as 0: the
	 * first keeps the smallest minimum, the second the largest maximum. Example: minima 300000,
	 * 300000, 710400 followed by 0 give 300000. If core 0 already yields 0, the fields keep
	 * Integer.MAX_VALUE and Integer.MIN_VALUE.
	 */
	private void getProcessorFrequencies(AndroidHardwareInventory hwInventoryData) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		int freq = -1;
		int core = 0;
		while (freq != 0) {
			freq = getCPUFrequency(CPU_FREQ_MIN, core);
			if (freq != 0) {
				if (freq < min) {
					min = freq;
				}
			}
			core++;
		}
		hwInventoryData.MinProcessorFrequency = min;
		freq = -1;
		core = 0;
		while (freq != 0) {
			freq = getCPUFrequency(CPU_FREQ_MAX, core);
			if (freq != 0) {
				if (freq > max) {
					max = freq;
				}
			}
			core++;
		}
		hwInventoryData.MaxProcessorFrequency = max;
	}

	/**
	 * Reads and inventarises content of /proc/cpuinfo
	 * @return Returns an ArrayList of ProcessorInformationHolder
	 */
	private ArrayList<ProcessorInformationHolder> getProcessorInformation()  {
		// Turns lines of the form "name : text" into attribute entries, keeping the name part in
		// value and the text part in key; a line without a colon or with nothing after it splits
		// into fewer than two parts and is skipped.
		ArrayList<ProcessorInformationHolder> procInfoList = new ArrayList<>();
		try (BufferedReader bufferedReader = getCommandResultStream("/proc/cpuinfo")) {
			if (null == bufferedReader) {
				return procInfoList;
			}

			String line;
			boolean processorValueFound = false;
			boolean implementerValueFound =false;
			while ((line = bufferedReader.readLine()) != null) {

				String[] procStringArr = line.split(":");
				if (procStringArr.length > 1) {
					String value = procStringArr[0].trim();
					int duplicateNumber = 1;
					// "Processor" is renamed to "CPU" before filtering, so ignoreThisProcInfo,
					// which matches the lowercase "processor" index lines by case-sensitive
					// prefix, does not drop it.
					if(value.equals("Processor")){
						value = "CPU";
					}


					if (ignoreThisProcInfo(value)) {
						continue;
					}

					// A name already stored, compared without regard to case, gets a numeric
					// suffix built from the original name. Example: with "foo" stored, another
					// "foo" becomes "foo_1"; a third meets "foo" and then "foo_1" in list order
					// and becomes "foo_2".
					for (ProcessorInformationHolder procHolder : procInfoList) {

						if (procHolder.AttributeName.equalsIgnoreCase(value)) {
							value = procStringArr[0].trim() + "_" + duplicateNumber;
							duplicateNumber++;
						}
					}

					String key = procStringArr[1].trim();
					boolean skipThis = false;
					// Only the first CPU implementer line is kept; later ones, already suffixed by
					// the loop above, still contain the text and are skipped.
					if (value.contains("CPU implementer")){
						if (implementerValueFound){
							skipThis = true;
						}
						else {
							value = "CPU implementer";
						}
						implementerValueFound = true;
					}


					// The first "CPU" or "model name" line is stored under the name "Processor"
					// and every later one is skipped, so a multi-core listing reports a single
					// processor description.
					if (value.equals("CPU") || value.contains("model name")) {
						if (processorValueFound){
							skipThis = true;
						}
							else {
							value = "Processor";
						}
						processorValueFound = true;
					}
					if (!skipThis) {
						ProcessorInformationHolder procInfoHolder = new ProcessorInformationHolder();
						procInfoHolder.AttributeName = value;
						procInfoHolder.AttributeValue = key;
						procInfoList.add(procInfoHolder);
					}
				}
			}

		} catch (IOException e) {
			Logger.error("An IOException occurred. Exception follows...");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		} catch (Exception e) {
			Logger.error("A general Exception occurred. Exception follows...");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		}
		return procInfoList;
	}

	@SuppressLint("HardwareIds")
	private String getSerialExperimental() {
		// From Android P the serial comes straight from getSerialSafe(true); before that three
		// system properties are tried in order through reflection on
		// android.os.SystemProperties.get(key, default), invoked as a static method.
		if (BuildVersionUtil.getSDK_INT() >= android.os.Build.VERSION_CODES.P) {
			return factory.getUtil().getSerialSafe(true);
		}

		try {
			final String unknownSerialNo = "error";
			String value;
			final String attribute1 = "ro.serialno";
			final String attribute2 = "ril.serialnumber";
			final String attribute3 = "sys.serialnumber";
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);

			value = (String) (get.invoke(c, attribute1, unknownSerialNo));
			// A property is rejected when it equals the "error" default passed to get or contains
			// any lowercase letter, and the next property is tried; after the third,
			// getSerialSafe(true) is the fallback. Reflection failures are logged and end at the
			// same fallback.
			if (value.equals(unknownSerialNo) || hasLowercase(value)) {
				value = (String) (get.invoke(c, attribute2, unknownSerialNo));

				if (value.equals(unknownSerialNo) || hasLowercase(value)) {
					value = (String) (get.invoke(c, attribute3, unknownSerialNo));

					if (value.equals(unknownSerialNo) || hasLowercase(value)) {
						return factory.getUtil().getSerialSafe(true);
					} else {
						return value;
					}

				} else {
					return value;
				}

			} else {
				return value;
			}

		} catch (Exception e) {
			Logger.error(e);
		}

		return factory.getUtil().getSerialSafe(true);
	}

	private String getSubnetMask(int prefixLength) {
		byte[] bytes = new byte[4];
		int mask = 0xffffffff << (32 - prefixLength);
		bytes[0] = (byte) (mask >>> 24);
		bytes[1] = (byte) ((mask & 0xffffff) >> 16);
		bytes[2] = (byte) ((mask & 0xffff) >> 8);
		bytes[3] = (byte) (mask & 0xff);

		try {
			return InetAddress.getByAddress(bytes).getHostAddress();
		} catch (UnknownHostException e) {
			// Only thrown for an address of illegal length
			return "0.0.0.0";
		}
	}

	/**
	 * Reads /proc/meminfo to determine the total RAM.
	 *
	 * @return Returns double of RAM in byte. Possibly even {@code 0.0}
	 */
	private double getTotalMem(){
		// Finds the first line starting with MemTotal, strips the label and the kB unit and
		// converts kibibytes to bytes: "MemTotal: 3875432 kB" gives 3875432 * 1024 = 3968442368.0.
		// With no MemTotal line the result is 0.0 * 1024, and unparsable text is caught and also
		// gives 0.0.
		try (BufferedReader bufferedReader = getCommandResultStream("/proc/meminfo")) {
			if (null == bufferedReader) {
				return 0.0;
			}
			double ram = 0.0;
			String meminfo = "MemTotal";
			String line;

			while ((line = bufferedReader.readLine()) != null) {
				if (line.startsWith(meminfo)) {
					String memTotal = line.replace(meminfo + ":", "").replace("kB", "").trim();
					ram = Double.parseDouble(memTotal);
					break;
				}
			}

			return ram * 1024;
		} catch (IOException e) {
			Logger.error("An IOException occurred while app was trying to get memory size. Exception follows.");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		} catch (Exception e) {
			Logger.error("A general Exception occurred. Exception follows...");
			Logger.error(HelperUtils.getStackTraceAsString(e));
		}
		return 0.0;
	}

	/**
	 * True when upper-casing with the root locale changes the string, so "AB12" gives false and
	 * "ab12" true; digits and symbols never count as lowercase.
	 */
	private boolean hasLowercase(String str) {
		return !str.equals(str.toUpperCase(Locale.ROOT));
	}

	/**
	 * Names to drop from the processor list, matched by case-sensitive prefix; "processor" catches
	 * the per-core index lines, and the listed "CPU ..." prefixes drop per-core details while "CPU
	 * implementer" is kept.
	 */
	private boolean ignoreThisProcInfo(String value) {
		return value.startsWith("Feature") ||
				value.startsWith("Bogo") ||
				value.startsWith("Chip") ||
				value.startsWith("CPU part") ||
				value.startsWith("CPU variant") ||
				value.startsWith("CPU architecture") ||
				value.startsWith("Serial") ||
				value.startsWith("Revision") ||
				value.startsWith("Hardware") ||
				value.startsWith("CPU revision") ||
				value.startsWith("processor");
	}

	/**
	 * Asks whether strong or weak biometrics can authenticate: success maps to Active, temporarily
	 * unavailable hardware to NotAvailable, no enrolment to Inactive, and missing hardware, like
	 * every other result, to Unknown.
	 */
	private BiometricAuthentication isBioMetricsAuthenticationEnabled() {
		BiometricManager biometricManager = BiometricManager.from(context);
		switch (biometricManager.canAuthenticate(BIOMETRIC_STRONG | BIOMETRIC_WEAK)) {
			case BIOMETRIC_SUCCESS:
				return BiometricAuthentication.Active;
			case BIOMETRIC_ERROR_HW_UNAVAILABLE:
				return BiometricAuthentication.NotAvailable;
			case BIOMETRIC_ERROR_NONE_ENROLLED:
				return BiometricAuthentication.Inactive;
			case BIOMETRIC_ERROR_NO_HARDWARE:
			default:
				return BiometricAuthentication.Unknown;
		}
	}

	/**
	 * Collects the SSID from every stored job step configuration that unboxes to a WiFi setting,
	 * skipping all other types; BSSID is taken only when the first specific configuration is an
	 * enterprise WiFi one and stays null otherwise. getAllWifiConfigurations uses this list to
	 * filter its fallback inventory.
	 */
	public ArrayList<WifiConfigurationInventoryWrapper> getAllWifiConfigurationsFromDB() {
		List<JobStepConfigurationWrapper> jobStepConfigurationWrappers = factory.getJobStepConfigurationWrapperDao().getAll();
		ArrayList<WifiConfigurationInventoryWrapper> allWifiConfigurationsFromDB = new ArrayList<>();

		if (jobStepConfigurationWrappers.isEmpty()) {
			return allWifiConfigurationsFromDB;
		}
		for (JobStepConfigurationWrapper jobStepConfigurationWrapper : jobStepConfigurationWrappers) {
			JobstepConfiguration jobstepConfiguration = jobStepConfigurationWrapper.unbox();

			if (jobstepConfiguration instanceof JobstepWifiSettingConfiguration) {
				JobstepWifiSettingConfiguration jobstepWifiSettingConfiguration = (JobstepWifiSettingConfiguration) jobstepConfiguration;
				GenericWifiConfiguration wifiConfiguration = jobstepWifiSettingConfiguration.genericWifiConfiguration;
				String ssid = wifiConfiguration.wifiSettings.ssid;
				String bssid = null;
				ArrayList<SpecificConfiguration> specificConfigurations = wifiConfiguration.specificConfigurations;
				if (specificConfigurations != null && specificConfigurations.size() > 0) {
					SpecificConfiguration specificConfiguration = specificConfigurations.get(0);
					if (specificConfiguration instanceof AndroidEnterpriseWifiSpecificConfiguration) {
						AndroidEnterpriseWifiSpecificConfiguration androidEnterpriseWifiSpecificConfiguration = (AndroidEnterpriseWifiSpecificConfiguration) specificConfiguration;
						bssid = androidEnterpriseWifiSpecificConfiguration.bssid;
					}
				}
				WifiConfigurationInventoryWrapper inventoryEntry = new WifiConfigurationInventoryWrapper();
				inventoryEntry.SSID = ssid;
				inventoryEntry.BSSID = bssid;
				allWifiConfigurationsFromDB.add(inventoryEntry);

			}
		}
		return allWifiConfigurationsFromDB;
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	public String getDeviceIMEI(int value) {
		// value is a 1-based slot: on Android O and later value - 1 is passed to getImei, while
		// older releases answer only slot 1 through getDeviceId. From Android S only a device
		// owner is queried; other states, a missing permission, a missing TelephonyManager or any
		// thrown error give an empty string.
		try {
			if (BuildVersionUtil.getSDK_INT() >= Build.VERSION_CODES.S && !ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
				return "";
			}

			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Logger.error("Cannot get device IMEI - READ_PHONE_STATE permission not granted or revoked");
				return "";
			}
			TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			if (tm == null) {
				return "";
			}
			if (BuildVersionUtil.getSDK_INT() >= android.os.Build.VERSION_CODES.O) {
				return tm.getImei(value - 1);
			} else if (value == 1) {
				return tm.getDeviceId();
			} else {
				return "";
			}
		} catch (Throwable e) {
			Logger.info("Could not get device IMEI");
			Logger.debug(e.getMessage());
		}
		return "";
	}

	/**
	 * Collects the current hardware data for inventory reporting
	 *
	 * @return The current hardware data stored in an instance of
	 * {@link AndroidHardwareInventory}
	 */
	public AndroidHardwareInventory getHardwareInventoryData() {
		// createHardwareInventory runs first because it creates the object the later steps fill;
		// policy configurations, WiFi list, serials, APNs, permission states and biometric status
		// are then added in sequence. On older releases the WiFi step may switch WiFi on and block
		// for up to 15 seconds.
		Logger.info("Processing hardware inventory...");

		AndroidHardwareInventory hwInventoryData = createHardwareInventory();
		hwInventoryData.Gsc = PolicyUtility.getSecurityConfiguration(context);
		hwInventoryData.Grc = PolicyUtility.getRestrictionConfiguration(context);
		hwInventoryData.OtherSettingsConfigurationDict = PolicyUtility.getOtherSettingsConfiguration(context);

		hwInventoryData.ConfiguredWifis = getAllWifiConfigurations(context);
		hwInventoryData.Serial = getSerialExperimental();
		// Comes from the same getSerialSafe(true) call that getSerialExperimental uses on Android
		// P and later.
		hwInventoryData.SerialAlternative = factory.getUtil().getSerialSafe(true);
		hwInventoryData.configuredAPNProfileNames = getInstalledOverrideAPNs(context);
		hwInventoryData.DeviceStateAndPermissions = getCriticalPermissionStates();

		hwInventoryData.BiometricAuthentication = isBioMetricsAuthenticationEnabled();

		Logger.info("Hardware inventory successfully finished...");

		return hwInventoryData;
	}

}
