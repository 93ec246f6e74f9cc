package com.telledex.dpc.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telledex.dpc.R;
import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.receiver.NotificationBroadcastReceiver;
import com.telledex.dpc.ui.activities.MainToolbarActivity;
import com.telledex.dpc.ui.activities.WiFiConfigurationActivity;

import org.tinylog.Logger;

/**
 * Static helpers that build, show, check and cancel this app's notifications, routing every
 * display through notify() so the dedicated device mode rules apply.
 */
public class NotificationUtil {

	private static final String TAG = "NotificationUtil";

	public static final String INTENT_NOTIFICATION_TITLE = "INTENT_NOTIFICATION_TITLE";
	public static final String INTENT_EXTRA_DEVICE_OR_PROFILE = "INTENT_EXTRA_DEVICE_OR_PROFILE";

	/**
	 * Each constant maps to a fixed channel ID string. Changing an ID creates a separate channel
	 * on the device and leaves the user's settings for the old one behind.
	 */
	public enum Channel {
		DEFAULT("channel_default"),
		PASSWORD_POLICY("channel_pwd_policy"),
		WIFI_CONFIGURATION("channel_wifi_configuration"),
		COMPLIANCE("channel_compliance"),
		PERMISSION("channel_permission"),
		DEDICATED_DEVICE("channel_dedicated_device");

		private final String id;
		Channel(String id) {
			this.id = id;
		}

		String getID(){
			return this.id;
		}
	}

	/**
	 * Checks whether notifications are disabled for this app in general or for the given channel.
	 * @param context the application context to fetch the NotificationManager from.
	 * @param channel the notification channel to check
	 * @return true: notifications are disabled for the app or the channel has been disabled.
	 *         false: notifications of this channel can be shown
	 */
	public static boolean areNotificationsDisabled(Context context, Channel channel) {
		// App-wide switch. It is checked on every Android version, unlike the per-channel
		// importance.
		boolean areNotificationsDisabled = !NotificationManagerCompat.from(context).areNotificationsEnabled();
		// Channels exist only from Android O on, so older versions report every channel as
		// enabled.
		boolean isChannelDisabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isChannelDisabled(context, channel);

		return areNotificationsDisabled || isChannelDisabled;
	}

	/**
	 * Cancels the notification with this ID.
	 * @param context the application context to get the NotificationManager from.
	 * @param notificationId the ID of the notification to cancel
	 */
	public static void cancel(Context context, int notificationId) {
		NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(mNotifyMgr != null) {
			mNotifyMgr.cancel(notificationId);
		} else {
			Logger.error("NotificationManager was null! Could not cancel notification with id " + notificationId);
		}
	}

	/**
	 * Get all notifications hidden in dedicated device mode and dismiss them.
	 * @param context the application context
	 */
	public static void cancelAllExceptWhitelisted(Context context) {
		// Cancels only the entries flagged hideInDedicatedDeviceMode(). Whitelisted notifications
		// stay visible.
		for(NotificationEnum notification: NotificationEnum.values()){
			if(notification.hideInDedicatedDeviceMode()){
				cancel(context, notification.getId());
			}
		}
	}

	/**
	 * Suppressed because the only caller runs this on Android O or later.
	 */
	@SuppressLint("NewApi")
	private static void createNotificationChannel(final Context context, Channel channel) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(notificationManager == null){
			Logger.error("Could not get NotificationManager instance");
			return;
		}

		int nameResource;

		// Any channel without its own case, currently only DEFAULT, gets the default name.
		switch(channel) {
			case WIFI_CONFIGURATION:
				nameResource = R.string.notification_channel_wifi_configuration;
				break;
			case PASSWORD_POLICY:
				nameResource = R.string.notification_channel_pwd_policy;
				break;
			case COMPLIANCE:
				nameResource = R.string.notification_channel_compliance;
				break;
			case PERMISSION:
				nameResource = R.string.notification_channel_permission;
				break;
			case DEDICATED_DEVICE:
				nameResource = R.string.notification_channel_dedicated_device;
				break;
			default:
				nameResource = R.string.notification_channel_default;
		}

		String channelName = context.getString(nameResource);
		// Creating a channel whose ID already exists does not reset its importance, so calling
		// this before every notification keeps the user's choice.
		notificationManager.createNotificationChannel(new NotificationChannel(channel.getID(), channelName, NotificationManager.IMPORTANCE_DEFAULT));
	}

	/**
	 * Every builder is tied to a channel ID, and on O and later that channel is created first so
	 * the notification is not dropped.
	 */
	public static NotificationCompat.Builder getNotificationBuilder(Context context, Channel channel) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(context, channel);
		}
		return new NotificationCompat.Builder(context, channel.getID());
	}

	@SuppressLint("NewApi")
	private static boolean isChannelDisabled(Context context, Channel channel) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel.getID());
		// A channel that has never been created is treated as enabled. Only an explicit
		// IMPORTANCE_NONE counts as disabled.
		return notificationChannel != null && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE;
	}

	/**
	 * @param context the application context to get the NotificationManager from
	 * @param notificationID the notification ID to check
	 * @return true: the notification for this exact ID is currently visible. false: it wasn't found
	 */
	public static boolean isNotificationShowing(Context context, NotificationEnum notificationID) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean alreadyShowing = false;
		if(mNotificationManager != null) {
			StatusBarNotification[] showingNotifications = null;
			showingNotifications = mNotificationManager.getActiveNotifications();
			if(showingNotifications != null) {
				// The loop keeps going after a match, but the result is still just whether any
				// active notification has this ID.
				for(StatusBarNotification activeNotification : showingNotifications) {
					if(activeNotification.getId() == notificationID.getId()){
						//notification ID matches!
						alreadyShowing = true;
					}
				}
			}
		}
		Logger.debug("Notification for ID '{}' is currently showing: {}", notificationID, alreadyShowing);
		return alreadyShowing;
	}

	public static void launchWiFiConfigurationNotification(Context context, String profileIdentifier, WiFiConfData data, long connectionId) {
		// do not launch another notification when this one is already visible
		NotificationEnum notificationEnum = NotificationEnum.WIFI_CONFIGURATION;
		// Repeated calls while the notification is up do nothing, so the extras of the visible
		// notification are not replaced.
		if (! NotificationUtil.isNotificationShowing(context, notificationEnum)) {
			Intent configureIntent = new Intent(context, WiFiConfigurationActivity.class);
			configureIntent.putExtra("EXTRA_PROFILE_IDENTIFIER", profileIdentifier);
			configureIntent.putExtra("EXTRA_CONFIG_DATA", data);
			configureIntent.putExtra("EXTRA_STORED_CONFIG_ID", connectionId);
			// Request code 0 plus FLAG_UPDATE_CURRENT means a later call overwrites the extras of
			// any earlier pending intent with the same target.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configureIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationUtil.showNotification(context,
					context.getString(R.string.configure_wifi_notification_title),
					context.getString(R.string.configure_wifi_notification_content),
					notificationEnum,
					Channel.WIFI_CONFIGURATION,
					pendingIntent,
					false,
					true);
		}
	}

	/**
	 * Wrapper method for NotificationManager.notify()
	 * Always use this method when displaying a new notification instead of calling
	 * NotificationManager.notify() yourself.
	 * Enforces the dedicated device mode:
	 * In dedicated device mode this method only uses NotificationManager.notify() for whitelisted notifications.
	 * @param context the application context to get the NotificationManager from
	 * @param notificationID the notification ID to use when displaying the notification
	 * @param notification the new notification to display
	 */
	public static void notify(Context context, NotificationEnum notificationID, Notification notification) {
		// A missing preference reads as false, so notifications are shown unless the mode is known
		// to be active.
		boolean dedicatedDeviceModeActive = new PreferencesUtil(context).getBoolean("DEDICATED_DEVICE_MODE_ACTIVE");
		// Shown when the notification is whitelisted or the mode is off. It is suppressed only
		// when both are false.
		if(! notificationID.hideInDedicatedDeviceMode() || ! dedicatedDeviceModeActive){
			NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.notify(notificationID.getId(), notification);
		} else {
			// The ticker text is logged, which showNotification() sets to the title.
			Logger.info("Notification not shown due to dedicated device mode:\n" + notification.tickerText);
		}
	}

	/**
	 * Convenience wrapper.
	 * Shows a notification which informs the user that the background location permission needs to be granted.
	 */
	public static void showBackgroundLocationNotification(final Context context) {
		boolean permissionNeeded;
		boolean isBackgroundLocationRequired;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// Inside this branch the condition is always true, so the result is true exactly on
			// Android Q and later.
			isBackgroundLocationRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		} else {
			isBackgroundLocationRequired = false;
		}
		// for work profiles this is only relevant on Android 10-11
		boolean isVersion10or11 = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R;

		// Device owners need this from Android 10 onward. Profile owners need it only on Android
		// 10 and 11.
		if ((ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context) && isBackgroundLocationRequired) || (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context) && isVersion10or11)) {
			PreferencesUtil preferencesUtil = new PreferencesUtil(context);
			final boolean wasClickedAlready = preferencesUtil.getBoolean("BACKGROUND_LOCATION_NOTIFICATION_CLICKED");
			// Once the user has clicked the notification, it is never shown again.
			permissionNeeded = !wasClickedAlready;
		} else {
			permissionNeeded = false;
		}
		if (permissionNeeded) {
			final Intent intent = new Intent(context, MainToolbarActivity.class);
			// tell the activity to directly jump to our fragment
			intent.putExtra("FRAGMENT_TO_OPEN", "FRAGMENT_TO_OPEN_BACKGROUND_LOCATION_EXPLAINER");
			// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing matching
			// pending intent.
			final PendingIntent handler = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			int body;
			if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
				body = R.string.background_location_notification_text_work_profile;
			} else {
				body = R.string.background_location_notification_text_fully;
			}
			showNotification(context,
					context.getString(R.string.background_location_notification_header),
					context.getString(body),
					NotificationEnum.BACKGROUND_LOCATION_PERMISSION,
					Channel.PERMISSION,
					handler, true, true);
		}
	}

	/**
	 * Shows a notification which lets the user start the dedicated device mode again.
	 * It will submit a non-dismissable notification.
	 * @param context the application context
	 */
	public static void showDedicatedDeviceAdminModeNotification(Context context){
		Intent returnToKioskIntent = new Intent(context, NotificationBroadcastReceiver.class);
		returnToKioskIntent.setAction("ACTION_START_DEDICATED_DEVICE_MODE");

		NotificationUtil.Channel notificationChannel = Channel.DEDICATED_DEVICE;
		NotificationEnum notificationID = NotificationEnum.START_DEDICATEDDEVICEMODE;

		int flags = PendingIntent.FLAG_IMMUTABLE;
		// The notification ID doubles as the request code, which keeps this broadcast intent apart
		// from pending intents created with other codes.
		PendingIntent returnToKioskPendingIntent = PendingIntent.getBroadcast(context, notificationID.getId(), returnToKioskIntent, flags);

		showNotification(context, context.getString(R.string.Notification_BackToDedicatedMode_Title),
				context.getString(R.string.Notification_BackToDedicatedMode_Message),
				notificationID,
				notificationChannel,
				returnToKioskPendingIntent, false, true);
	}


	/**
	 * Shows a notification with the given title and message resources.
	 * @param context the app context
	 * @param title the title resource ID
	 * @param message the message resource ID
	 * @param notificationID used as ID for the notification also.
	 */
	public static void showNotification(Context context, int title, int message, NotificationEnum notificationID, NotificationUtil.Channel channel, PendingIntent handler, boolean dismissOnClick, boolean unclearable) {
		showNotification(context, context.getString(title), context.getString(message), notificationID, channel, handler, dismissOnClick, unclearable);
	}

	/**
	 * Shows a notification in the default channel without pending intent.
	 * @param context the app context to get the NotificationManager from
	 * @param titleRes the title resource ID to show in the notification view
	 * @param message the message to show in the notification view
	 * @param notificationID the notification ID to show in the status bar
	 */
	public static void showNotification(Context context, int titleRes, CharSequence message, NotificationEnum notificationID){
		showNotification(context, context.getString(titleRes), message, notificationID);
	}

	/**
	 * Shows a notification in the default channel without pending intent.
	 * @param context the app context to get the NotificationManager from
	 * @param title the title to show in the notification view
	 * @param message the message to show in the notification view
	 * @param notificationID the notification ID to show in the status bar
	 */
	public static void showNotification(Context context, CharSequence title, CharSequence message, NotificationEnum notificationID){
		// DEFAULT channel, no click action, not auto-cancelled and user-dismissable.
		showNotification(context, title, message, notificationID, Channel.DEFAULT 	, null, false, false);
	}

	/**
	 * Builds and shows a notification for the specified notification text.
	 * You can specify custom handling for the onClick event via the "handler" pending intent.
	 * @param context the app context to get the NotificationManager from
	 * @param shortDescription the title to show in the notification view
	 * @param longDescription the message to show in the notification view
	 * @param notificationID used as ID for the notification in the status bar
	 * @param handler custom handling for the notification click event (null for none).
	 */
	public static void showNotification(Context context, CharSequence shortDescription, CharSequence longDescription,
									   NotificationEnum notificationID,
										Channel channel,
										PendingIntent handler,
										boolean dismissOnClick,
										boolean unclearable) {
		// Any failure while building or posting is only logged, so callers never see an exception
		// from here.
		try {
			notify(
					context,
					notificationID,
					getNotificationBuilder(context, channel)
							.setSmallIcon(R.drawable.logo_notification)
							.setTicker(shortDescription)
							.setContentTitle(shortDescription)
							.setContentText(longDescription)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(longDescription))
							.setContentIntent(handler)
							.setAutoCancel(dismissOnClick)
							.setOngoing(unclearable)
							.build()
			);
		} catch(Exception error) {
			Logger.error("Exception while creating notification:\n" + shortDescription + "\n" + longDescription);
			Logger.error(error);
		}
	}
}
