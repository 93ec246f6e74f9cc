/*
 * Gathers helpers for a device-owner app: installing CA certificates, removing work accounts,
 * storing persistent device-owner state as Google Play services application restrictions,
 * edge-to-edge insets, home intents, and enabling its own components. The instance part keeps a
 * Context and shares one preference value. saveServerVersion stores the server release as an
 * integer, getServerVersion reads it back, and adaptErrorCodeAndTextToServerVersion uses it to
 * downgrade job step error codes. Versions must therefore be saved before results are adapted, or
 * the stored default decides.
 */
package com.telledex.dpc.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DeviceAdminService;
import com.telledex.dpc.receiver.PackageMonitorReceiver;
import com.telledex.dpc.receiver.ShutdownBroadcastReceiver;
import com.telledex.dpc.receiver.UserPresentBroadcastReceiver;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.tinylog.LogWrapper;
import com.telledex.dpc.wrapper.AndroidJobstepResultWrapper;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.tinylog.Level;
import org.tinylog.Logger;

public class Util
{
	private static final String TAG = "Util";
	/**
	 * Application or activity context that the instance methods use for preferences, system
	 * services, permission checks and component names.
	 */
	private final Context context;
	private final Factory factory;
	
	public Util(Context context, Factory factory)
	{
		this.context = context;
		this.factory = factory;
	}
	
	public static void applyEdgeToEdge(Activity activity, int topViewId, int bottomViewId)
	{
		// place the content of bottom view above the bottom nav bar and the content of the top view continues below the status bar
		Window window = activity.getWindow();
		// Lets content draw behind the status and navigation bars, so the margins set below are
		// what keep the two views clear of them.
		WindowCompat.setDecorFitsSystemWindows(window, false);
		
		// A view id of -1 means that side is not adjusted; the top view is preferred as the view
		// that receives insets, and the bottom view is used only when there is no top view.
		int ltr_ElementAnchor = topViewId != -1 ? topViewId : bottomViewId;
		View view = activity.findViewById(ltr_ElementAnchor);
		if (view != null)
		{
			ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) ->
			{
				Insets systemBarsInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				
				if (topViewId != -1)
				{
					View topView = activity.findViewById(topViewId);
					ViewGroup.MarginLayoutParams topParams = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
					// Margins rather than padding are changed, so the view's own background also
					// moves clear of the bar.
					topParams.topMargin = systemBarsInset.top;
					topView.setLayoutParams(topParams);
				}
				
				if (bottomViewId != -1)
				{
					View bottomView = activity.findViewById(bottomViewId);
					ViewGroup.MarginLayoutParams bottomParamsOuter = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
					bottomParamsOuter.bottomMargin = systemBarsInset.bottom;
					bottomView.setLayoutParams(bottomParamsOuter);
				}
				// return CONSUMED if you don't want the window insets to keep being passed down to descendant views
				Logger.trace("onApplyWindowInsets() - top: " + systemBarsInset.top + ", bottom: " + systemBarsInset.bottom);
				return WindowInsetsCompat.CONSUMED;
			});
		}
	}
	
	/**
	 * Builds a fresh result that carries only the step error code and the detail text; no other
	 * fields are set here.
	 */
	public static AndroidJobstepResult getAndroidJobstepResult(com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode errorCode, String String)
	{
		AndroidJobstepResult jobstepResult = new AndroidJobstepResult();
		jobstepResult.ErrorCodeForStep = errorCode;
		jobstepResult.DetailedError = String;
		return jobstepResult;
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public static List<UserHandle> getBindDeviceAdminTargetUsers(Context context)
	{
		// The platform call below exists only from API 26, so older devices report no target users
		// rather than failing.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
		{
			return Collections.emptyList();
		}
		
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return devicePolicyManager.getBindDeviceAdminTargetUsers(DeviceAdminReceiver.getComponentName(context));
	}

	// Returns Home screen Intent
	public static Intent getHomeIntent()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// NEW_TASK lets this intent be started from a non-activity context such as a service or
		// receiver.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		return intent;
	}

	// Returns Home screen intent filter
	public static IntentFilter getHomeIntentFilter()
	{
		IntentFilter homeIntentFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeIntentFilter.addCategory(Intent.CATEGORY_HOME);
		// CATEGORY_DEFAULT is required for an activity to match implicit intents, so the filter
		// would not match a plain home intent without it.
		homeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		return homeIntentFilter;
	}
	
	public static int getNavigationBarHeightInPx(Context context, IPreferencesUtil preferencesUtil)
	{		
		int heightInPx = preferencesUtil.getInt("DEDICATED_DEVICE_MODE_INSET_BOTTOM");
		// Divides the stored inset by display density, so a stored 126 on a density-3.0 screen
		// returns 42; the cast truncates any fraction.
		return (int) (heightInPx / context.getResources().getDisplayMetrics().density);
	}

	public static int getStatusBarHeightInPx(Context context, IPreferencesUtil preferencesUtil)
	{
		int heightInPx = preferencesUtil.getInt("DEDICATED_DEVICE_MODE_INSET_TOP");
		return (int) (heightInPx / context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Returns false for a null stream or a read error. Otherwise it returns the platform's own
	 * result for the install, and it leaves the stream open for the caller.
	 */
	public static boolean installCaCertificate(InputStream is, DevicePolicyManager devicePolicyManager, ComponentName deviceAdminComponent)
	{
		if (is == null)
		{
			return false;
		}
		
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			// Read the whole certificate into memory before installing it
			int nRead;
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
			// bytes is appended in order.
			while ((nRead = is.read(data, 0, data.length))>0)
			{
				buffer.write(data, 0, nRead);
			}
			
			return devicePolicyManager.installCaCert(deviceAdminComponent, buffer.toByteArray());
			
		} catch (IOException e)
		{
			Logger.error("installCaCertificate: ", e);
			return false;
		}
	}
	
	public static void removeWorkAccounts(Context context, Callback callbackWhenFinished)
	{
		ComponentName receiver = new ComponentName(context, DeviceAdminReceiver.class);
		AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(context, receiver);
		// The caller's callback runs on both success and failure, after the toast, so follow-up
		// work always continues whether or not accounts were removed.
		androidForWorkAccountSupport.removeAllAndroidForWorkAccounts(new WorkAccountsRemovedCallback()
		{
			@Override
			public void onSuccess()
			{
				Toast.makeText(context, "Previous work account removed", Toast.LENGTH_LONG).show();
				callbackWhenFinished.doStuff();
			}
			
			@Override
			public void onFailure(Error error)
			{
				Toast.makeText(context, "Could not remove previous work account", Toast.LENGTH_LONG).show();
				callbackWhenFinished.doStuff();
			}
		});
	}
	
	@TargetApi(26)
	public static void setPersistentDoStateWithApplicationRestriction(Context context, DevicePolicyManager devicePolicyManager, ComponentName deviceAdminComponent, String persistentDeviceOwnerStateString)
	{
		LogWrapper.log(Level.DEBUG, LogWrapper.TOPIC.DEBUG_APK, "setPersistentDoStateWithApplicationRestriction: " + persistentDeviceOwnerStateString);
		String gmsCorePkgName = "com.google.android.gms";
		// Reads the current restriction bundle first so that other restriction keys already set
		// for that package are kept when it is written back.
		Bundle applicationRestrictions = devicePolicyManager.getApplicationRestrictions(deviceAdminComponent, gmsCorePkgName);
		// A null state string clears the key instead of storing null.
		if (persistentDeviceOwnerStateString==null)
		{
			applicationRestrictions.remove(PERSISTENT_DEVICE_OWNER_STATE);
		}
		else
		{
			applicationRestrictions.putString(PERSISTENT_DEVICE_OWNER_STATE, persistentDeviceOwnerStateString);
		}
		devicePolicyManager.setApplicationRestrictions(deviceAdminComponent, gmsCorePkgName, applicationRestrictions);
		
		// Sending broadcast to let gmsCore know.
		final String BROADCAST_ACTION_FRP_CONFIG_CHANGED = "com.google.android.gms.auth.FRP_CONFIG_CHANGED";
		Intent frpConfigUpdatedIntent = new Intent(BROADCAST_ACTION_FRP_CONFIG_CHANGED);
		frpConfigUpdatedIntent.setPackage(gmsCorePkgName);
		// Sends the change notice only to the Google Play services package named above, after the
		// restrictions are written, so the receiver sees the new value.
		frpConfigUpdatedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.sendBroadcast(frpConfigUpdatedIntent);
	}
	
	/**
	 * Returns the same object it was given, changed in place only when the stored server version
	 * is too old for the error code.
	 */
	public AndroidJobstepResult adaptErrorCodeAndTextToServerVersion(AndroidJobstepResult result)
	{
		String ltr_errorDetail = null;
		
		// For a wrapper the legacy error text comes first and the detail follows in brackets, e.g.
		// legacy "Timeout" with detail "no route" gives "Timeout [no route]"; if either is null,
		// only the other is used.
		if (result instanceof AndroidJobstepResultWrapper)
		{
			AndroidJobstepResultWrapper ltr_AndroidJobstepResultWrapper = (AndroidJobstepResultWrapper) result;
			ltr_errorDetail = ltr_AndroidJobstepResultWrapper.LegacyError;
			
			if (ltr_errorDetail != null)
			{
				// Concatenating Exception and DetailedError attribute OR use DetailedError attribute only
				if (result.DetailedError != null){
					ltr_errorDetail = ltr_errorDetail + " [" + result.DetailedError + "]";
				}
			} else
			{
				ltr_errorDetail = result.DetailedError;
			}
		} else
		{
			ltr_errorDetail = result.DetailedError;
		}
		
		int serverVersion = getServerVersion();
		
		// Codes the stored server version cannot know are replaced with JobHasFailedSteps, and
		// the merged detail text is kept.
		if ((result.ErrorCodeForStep.getValue() > ErrorCode.WiFiStaticIpFailedIncompatibleAndroidVersion.getValue() && serverVersion <= SERVER_VERSION_21R2) ||
				(result.ErrorCodeForStep.getValue() > ErrorCode.WiFiStaticIpFailedIncompatibleAndroidVersion.getValue() && serverVersion <= SERVER_VERSION_21R1) ||
				(result.ErrorCodeForStep.getValue() > ErrorCode.WiFiStaticIpFailedIncompatibleAndroidVersion.getValue() && serverVersion <= SERVER_VERSION_20R2) ||
				(result.ErrorCodeForStep.getValue() > ErrorCode.WiFiStaticIpFailedIncompatibleAndroidVersion.getValue() && serverVersion <= SERVER_VERSION_20R1) ||
				(result.ErrorCodeForStep.getValue() > ErrorCode.APNProfileJobForWorkProfileNotPossible.getValue() && serverVersion <= SERVER_VERSION_19R2) ||
				(result.ErrorCodeForStep.getValue() > ErrorCode.UnknownDtoProperty.getValue() && serverVersion <= SERVER_VERSION_19R1) ||
				(result.ErrorCodeForStep.getValue() > ErrorCode.AppIsDeviceAdmin.getValue() && serverVersion <= SERVER_VERSION_18R2)
		)
		{
			result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
			result.DetailedError = ltr_errorDetail;
		}
		
		return result;
	}
	
	public void enableBroadcastReceivers()
	{
		ComponentName receiver;
		
		final PackageManager pm = context.getPackageManager();
		// From API 26 the DeviceAdminService is enabled instead of the broadcast receivers.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			Logger.info("Enabling DeviceAdminService (Android OS >= " + BuildVersionUtil.getVersionNameForSDK(Build.VERSION_CODES.O) + ")");
			
			receiver = new ComponentName(context, DeviceAdminService.class);
		} else
		{
			Logger.info("Enabling multiple broadcast receivers (Android < " + BuildVersionUtil.getVersionNameForSDK(Build.VERSION_CODES.O) + ")");
			
			receiver = new ComponentName(context, PackageMonitorReceiver.class);
			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			
			receiver = new ComponentName(context, ShutdownBroadcastReceiver.class);
			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			
			// The third receiver is only assigned here; the shared call after the branch enables
			// it, just as it enables the service on newer devices.
			receiver = new ComponentName(context, UserPresentBroadcastReceiver.class);
		}
		
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	@SuppressLint({"HardwareIds", "MissingPermission"})
	public String getSerialSafe(boolean throwException)
	{
		String serialNumber = "";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// On Android 12 and later, a device where this app is not device owner skips straight
			// to the empty result, even with the permission granted.
			if (BuildVersionUtil.DEVICE_SDK_INT >= android.os.Build.VERSION_CODES.S && !ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context))
			{
				// On Android 12+ the serial is only read when running as device owner
			}
			else if (ProvisioningStateUtil.isManagedByTelledexDPC(context)
					&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				try
				{
					// Exceptions from the platform call are logged at debug level and the empty
					// default is kept.
					serialNumber = Build.getSerial();
				} catch (Exception e)
				{
					Logger.debug(e);
				}
			} else
			{
				// When READ_PHONE_STATE permission was not granted by user or device is not in mode 'managed by Telledex DPC',
				// this will throw a SecurityException. We just return the empty string instead.
				if (throwException)
				{
					Logger.error("Cannot read serial - READ_PHONE_STATE permission not granted or revoked");
				}
			}
		} else
		{
			// Running in old android version, we can read serial without permission.
			serialNumber = Build.SERIAL;
		}
		return serialNumber;
	}
	
	public int getServerVersion()
	{
		// Creates a new preferences helper on each call and reads the integer that
		// saveServerVersion wrote under the same key.
		return new PreferencesUtil(context).getInt("server_version_int");
	}
	
	public boolean isUserLocked()
	{
		UserManager myUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		// A missing UserManager is treated as unlocked, so the method returns false.
		return myUserManager != null && !myUserManager.isUserUnlocked();
	}
	
	public String limitStringToLenth(String s, int maxLength)
	{
		// Null and strings within the limit are returned unchanged; "abcdef" with a limit of 4
		// becomes "abcd", and the full and cut values are logged.
		if (s!=null && s.length()>maxLength)
		{
			String newString = s.substring(0,maxLength);
			Logger.debug("Value length " + s.length() + " exceeds allowed length of " + maxLength + ". Value will be cut off: ");
			Logger.debug("OLD: '" + s +"'");
			Logger.debug("NEW: '" + newString +"'");
			
			return newString;
		} else
		{
			return s;
		}
	}
	
	public void saveServerVersion(IPreferencesUtil preferencesUtil, String dayMonthYearString)
	{
		// Null or empty input leaves both stored values untouched.
		if (dayMonthYearString == null || TextUtils.isEmpty(dayMonthYearString))
		{
			return;
		}

		final int SERVER_VERSION_LENGTH = 4;
		// Only the first four characters are kept, so the input must be at least that long, e.g.
		// "19R2" taken from a longer version string.
		String serverVersionFromServer = dayMonthYearString.substring(0, SERVER_VERSION_LENGTH);
		
		preferencesUtil.save("server_version", serverVersionFromServer);

		try
		{
			// Saving the server version detected as integer in shared preferences.
			int serverVersionAsInt = Integer.parseInt(serverVersionFromServer.replace("R", "").replace(".", ""));
			preferencesUtil.saveInt("server_version_int", serverVersionAsInt);
		} catch (Exception e)
		{
			Logger.error(e);
		}
	}
	
	/**
	 * Each constant encodes two-digit year then release number, in the same form that
	 * saveServerVersion produces, so plain integer comparison orders releases.
	 */
	private static final int SERVER_VERSION_18R2 = 182;
	public static final int SERVER_VERSION_19R1 = 191;
	public static final int SERVER_VERSION_19R2 = 192;
	public static final int SERVER_VERSION_20R1 = 201;
	public static final int SERVER_VERSION_20R2 = 202;
	public static final int SERVER_VERSION_21R1 = 211;
	public static final int SERVER_VERSION_21R2 = 212;
	public static final int SERVER_VERSION_22R1 = 221;
	public static final int SERVER_VERSION_22R2 = 222;
	public static final int SERVER_VERSION_23R1 = 231;
	public static final int SERVER_VERSION_23R2 = 232;
	public static final int SERVER_VERSION_24R1 = 241;
	public static final int SERVER_VERSION_24R2 = 242;
	
	/**
	 * Chunk size for reading certificate streams in installCaCertificate.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	/**
	 * Restriction key under which the persistent device-owner state string is stored for Google
	 * Play services.
	 */
	private static final String PERSISTENT_DEVICE_OWNER_STATE = "persistentDeviceOwnerState";
	private static final String GMSCORE_PACKAGE = "com.google.android.gms";
	private static final String BROADCAST_ACTION_FRP_CONFIG_CHANGED = "com.google.android.gms.auth.FRP_CONFIG_CHANGED";
	
}
