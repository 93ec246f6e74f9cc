/*
 * Shows the application's stored log, plus lines logged while the screen is open, and offers
 * saving, deleting and sharing through an options menu. Each resume shows a progress overlay and
 * parses bma_log.json from the internal files directory into LogLine objects. It then binds, on
 * the UI thread, a LogLineAdapter that is also handed to AndroidArrayAdapterLogWriter until onStop
 * clears it. Saving and sharing run on background executors: both log a device-information block,
 * then convert bma_log.json to text written as bma_log.txt, either to external app storage or
 * privately for a FileProvider share.
 */
package com.telledex.dpc.ui.fragments;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.telledex.dpc.R;
import com.telledex.dpc.common.AppsUtil;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.tinylog.LogLine;
import com.telledex.dpc.tinylog.LogLineAdapter;
import com.telledex.dpc.tinylog.LogSerialization;
import com.telledex.dpc.tinylog.writers.AndroidArrayAdapterLogWriter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.tinylog.Logger;

public class ShowLogfileFragment extends SwipeDownAwareFragment implements MenuProvider {

    /**
     * The three views below are looked up in onCreateView and used by onResume, so they are set
     * before any reload begins; followTailLock is shown whenever the list is scrolled away from
     * its last line.
     */
    private ListView listView;
    private View progressOverlay;
    private View followTailLock;
    /**
     * Shared parser for bma_log.json, turning it into LogLine objects for the list and into plain
     * text for saving and sharing.
     */
    private LogSerialization logSerialization = new LogSerialization();
    /**
     * True from the moment tryStartLogfileSaving begins a save until disableLoadingDialog clears
     * it in the save's finally block.
     */
    private boolean saveLogRunning = false;

    /**
     * Lets removeSaveDialog find the dialog that showSaveDialog added; both must use this same
     * value.
     */
    private final String SAVE_BUSYDIALOG_FRAGMENT_TAG = "SAVE_BUSYDIALOG_FRAGMENT_TAG";

    /**
     * Rebuilds the list on every resume, so returning to the screen reloads the file and registers
     * a fresh live adapter after onStop removed the old one; the file is read on the thread
     * calling onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ShowLoadingSpinnerAndLoadLogfile();
    }

    /**
     * Called because onCreateView registered this fragment as a MenuProvider bound to the view's
     * lifecycle at RESUMED, so the items exist only while the view is resumed.
     */
    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.logactivity_menu, menu);
    }

    /**
     * Returns true only for the three handled items; with no context or an unknown item it returns
     * false so the event is not consumed.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        Context context = null;
        if(getContext() != null) {
            context = getContext().getApplicationContext();
        }
        if(context == null){
            Logger.error("Context object is null.");
            return false;
        }
        // Effectively final copy so the background lambda can capture the application context.
        final Context ctx = context;

        if (item.getItemId() == R.id.saveLog) {
            // Each tap starts a new single-thread executor, keeping the file write off the UI
            // thread; overlapping taps are serialized by tryStartLogfileSaving.
            Executors.newSingleThreadExecutor().execute(() -> {
                tryStartLogfileSaving(ctx);
            });
            return true;
        }
        else if(item.getItemId() == R.id.deleteLog) {
            // Removes the exported text copy first, then the internal log, then reloads
            // synchronously on the UI thread so the list is rebuilt from whatever internal log
            // remains after deletion.
            deleteLogfileFromExternalMediaDir(context);
            deleteLogfileFromInternalDir();

            TelledexDPCApplication application = (TelledexDPCApplication) context.getApplicationContext();
            initializeLoggingView();
            Logger.info("User deleted logfile manually");

            return true;
        }
        else if(item.getItemId() == R.id.shareLog) {
            FragmentActivity activity = getActivity();
            if (activity !=  null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Sharing needs confirmation: the neutral button only closes the dialog, the
                // positive one runs shareLogfiles on a background thread, and setCancelable(false)
                // forces one of the two.
                builder.setMessage(R.string.dialog_share_logfiles_message)
                        .setTitle(R.string.dialog_share_logfiles_title).setNeutralButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, (dialog, which) ->
                                Executors.newSingleThreadExecutor().execute(() -> {
                                    shareLogfiles();
                                })
                        ).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Delegates deletion to the application object and does nothing while the fragment is detached
     * from an activity.
     */
    private void deleteLogfileFromInternalDir() {
        if(getActivity() != null) {
            TelledexDPCApplication application = (TelledexDPCApplication) getActivity().getApplication();
            application.deleteLogfile();
        }
    }

    /**
     * Deletes bma_log.txt in the app's external files directory without checking the result
     * (delete returns false if the file is absent), then rescans the path so file viewers drop it.
     * Runs only while an activity is attached.
     */
    public void deleteLogfileFromExternalMediaDir(Context applicationContext) {
        if (getActivity() != null) {
            TelledexDPCApplication application = (TelledexDPCApplication) getActivity().getApplication();
            File externalLogFile = new File(applicationContext.getExternalFilesDir(null), "bma_log.txt");
            externalLogFile.delete();
            MediaScannerConnection.scanFile(applicationContext, new String[]{externalLogFile.getPath()}, null, null);
        }
    }

    /**
     * The overlay shown here is hidden again only by the runnable that initializeLoggingView
     * posts, so with no context or no activity it stays visible.
     */
    private void ShowLoadingSpinnerAndLoadLogfile(){
        progressOverlay.setVisibility(View.VISIBLE);
        followTailLock.setVisibility(View.GONE);

        if(getContext()!=null){
            initializeLoggingView();
        }
    }

    /**
     * Runs from the save's finally block on success and failure alike; dialog removal is posted to
     * the UI thread, while the flag is cleared at once so the next save can start.
     */
    private void disableLoadingDialog(){
        toggleSaveDialog(false);
        saveLogRunning = false;
    }

    /**
     * Caches the list, overlay and lock views, and registers the options menu with the view
     * lifecycle owner so the provider is removed automatically when the view is destroyed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.logviewer_ui, container, false);
        listView = (ListView) v.findViewById(R.id.listViewLog);
        progressOverlay = v.findViewById(R.id.progress_overlay);
        followTailLock = v.findViewById(R.id.followTailLock);

        //hook menu
        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        return v;
    }

    /**
     * Reports false, marking this screen as one without swipe-down support.
     */
    @Override
    public boolean IsSwipeDownSupported() {
        return false;
    }

    /**
     * Commits the removal only when a dialog with the shared tag exists; if none was added, the
     * begun transaction is dropped uncommitted.
     */
    private void removeSaveDialog() {
        if(getActivity() != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment previous = getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag(SAVE_BUSYDIALOG_FRAGMENT_TAG);
            if(previous != null){
                fragmentTransaction.remove(previous);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Fragment transactions are posted to the UI thread because callers run on background
     * executors; with no activity the request is dropped.
     */
    private void toggleSaveDialog(Boolean show) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (show) {
                    showSaveDialog();
                } else {
                    removeSaveDialog();
                }
            });
        }
    }

    /**
     * Called only from the runnable posted by toggleSaveDialog after its activity check. The title
     * comes through the title_resource argument, and the user can dismiss the dialog, which
     * neither stops the save nor resets saveLogRunning.
     */
    private void showSaveDialog() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        ProgressDialogFragment previous = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title_resource", R.string.savinglogfile);
        previous.setArguments(args);
        previous.setCancelable(true);
        previous.show(fragmentTransaction, SAVE_BUSYDIALOG_FRAGMENT_TAG);
    }

    /**
     * The check-and-set of saveLogRunning and the whole save run under this fragment's lock. A
     * second tap during a save therefore blocks until the first finishes; by then the finally
     * block has cleared the flag, so the second thread performs its own save afterwards rather
     * than being skipped.
     */
    private synchronized void tryStartLogfileSaving(Context context){
        if(!saveLogRunning){
            saveLogRunning = true;
            toggleSaveDialog(true);

            // The device-information block is sent to the logger before the export reads
            // bma_log.json.
            Logger.info(getDeviceInformationString(context));
            saveLogfileToExternalMediaDir(context);
        }
    }

    /**
     * Detaches the adapter from the log writer so entries logged after the screen stops no longer
     * reach this list; onResume binds a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        AndroidArrayAdapterLogWriter.setArrayAdapter(null);
    }

    /**
     * Overwrites bma_log.txt in the app-specific external files directory with the text form of
     * bma_log.json. Any exception, including a missing bma_log.json raised by getCurrentLog, ends
     * in an error toast, and the finally block always closes the progress dialog and clears
     * saveLogRunning.
     */
    public void saveLogfileToExternalMediaDir(Context applicationContext) {
        File documentsPath = applicationContext.getExternalFilesDir(null);
        File externalLogFile = new File(documentsPath, "bma_log.txt");

        Logger.info("Attempt to save the current logfile to the external storage of this device.");

        try (OutputStream outputStream = new FileOutputStream(externalLogFile))
        {
            // Writes the byte-order mark U+FEFF first, in the platform default charset (UTF-8 on
            // Android), so text viewers detect the encoding of the bytes that follow.
            outputStream.write("\ufeff".getBytes());
            // Returns an empty string when the fragment has no context, leaving a file that holds
            // only the byte-order mark.
            String logfileText = getCurrentLog();
            outputStream.write(logfileText.getBytes());

            Logger.info("Successfully wrote Logfile to directory: " + externalLogFile.getAbsolutePath());

            // Two toasts report success and the full path; they are skipped if the fragment
            // detached during the save.
            if (getActivity() != null) {
                ToastUtil.showToastOnUIThread(getActivity(), R.string.success_creating_external_logfile, ToastUtil.ToastDuration.LONG);
                ToastUtil.showToastOnUIThread(getActivity(), externalLogFile.getPath(), ToastUtil.ToastDuration.LONG);
                // The extra hint appears only on Android 11 (API 30) and later and only when this
                // app is device owner.
                if (BuildVersionUtil.DEVICE_SDK_INT >= Build.VERSION_CODES.R && ProvisioningStateUtil.isDeviceOwnerTelledexDPC(applicationContext)) {
                    ToastUtil.showToastOnUIThread(getActivity(), R.string.hint_after_creating_external_logfile, ToastUtil.ToastDuration.LONG);
                }
            }

            // make all data visible (with a file viewer) to the user
            MediaScannerConnection.scanFile(applicationContext, new String[]{externalLogFile.getPath()}, null, null);
        }
        catch (Exception exception) {
            // Only the path is logged, not the exception itself.
            Logger.error("Could not write to file in path: " + externalLogFile.getAbsolutePath());

            if (getActivity() != null) {
                ToastUtil.showToastOnUIThread(getActivity(), R.string.error_creating_external_logfile, ToastUtil.ToastDuration.LONG);
            }
        }
        finally
        {
            disableLoadingDialog();
        }
    }

    /**
     * Reads the file on the calling thread and posts only the adapter binding and overlay hiding
     * to the UI thread. With no context nothing happens and the overlay shown by the caller stays
     * visible.
     */
    private void initializeLoggingView(){
        Logger.debug("Initializing log view...");

        Context context = getContext();
        ArrayList<LogLine> loglines = null;
        boolean isFirstLog = false;
        if (context != null) {
            context = context.getApplicationContext();

            // A new list on each call means a reload replaces the displayed lines instead of
            // appending to them.
            loglines = new ArrayList<LogLine>();

            isFirstLog = loadCurrentLogfile(context, loglines);

            ArrayList<LogLine> finalLoglines = loglines;
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    initLiveLoggingForListView(finalLoglines);
                    progressOverlay.setVisibility(View.GONE);
                });
            }
            else {
                Logger.error("No activity found. Cannot initialize log view.");
            }

            // isFirstLog is true only when bma_log.json does not exist; the list then starts empty
            // and fills only with live entries.
            if(isFirstLog) {
                Logger.warn("No old logfile found. Only live logging will be initialized.");
            }
        }
    }

    /**
     * Returns true when bma_log.json is absent, in which case nothing is read. If the file exists
     * but parsing throws, addAll never runs, the list stays empty and the method returns false, so
     * callers see an empty list without the missing-file warning.
     */
    private boolean loadCurrentLogfile(Context context, ArrayList<LogLine> loglines) {
        boolean isFirstLog = !new File(context.getFilesDir(), "bma_log.json").exists();
        if (!isFirstLog) {
            FileInputStream fileInputStream = null;
            try
            {
                fileInputStream = context.openFileInput("bma_log.json");
                loglines.addAll(logSerialization.getLogLineListFromFile(fileInputStream));
            }
            catch (Exception ex) {
                Logger.error(ex, "could not read past log file.");
            }
            finally {
                // Closes the stream even when parsing failed; a close failure is logged rather
                // than thrown.
                if(fileInputStream != null){
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException e) {
                        Logger.error(e, "File stream could not be closed.");
                    }
                }
            }
        }
        return isFirstLog;
    }

    /**
     * Builds a LogLineAdapter over the loaded lines, registers it with
     * AndroidArrayAdapterLogWriter for live entries and binds it to the list. Must run on the UI
     * thread, as initializeLoggingView arranges.
     */
    private void initLiveLoggingForListView(ArrayList<LogLine> loglines){
        Context context = getContext();
        if (context != null) {
            context = context.getApplicationContext();

            // Instantiate the custom adapter
            final LogLineAdapter logLineAdapter = new LogLineAdapter(context.getApplicationContext(),
                    0,
                    loglines,
                    getActivity(),
                    listView);

            // activate live logging
            AndroidArrayAdapterLogWriter.setArrayAdapter(logLineAdapter);

            // Bind the adapter to the list view
            listView.setAdapter(logLineAdapter);

            // Follow-tail state changes only when the scroll state changes. The list is at its end
            // when the last visible position minus header and footer counts reaches the adapter's
            // last index: with 100 lines and no headers or footers, position 99 gives 99 >= 99, so
            // FollowTail becomes true and the lock hides; at position 80, 80 < 99 sets FollowTail
            // false and shows the lock.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    //Rudimentary implementation of listview end overscroll detection
                    if (listView.getLastVisiblePosition() - listView.getHeaderViewsCount() -
                            listView.getFooterViewsCount() >= (logLineAdapter.getCount() - 1)) {
                        // Following Tail
                        Log.d(this.getClass().getSimpleName(), "Following Tail log TRUE");
                        logLineAdapter.FollowTail = true;
                       // Visibility is set only when it differs, avoiding redundant view updates
                       // on each state change.
                       if(followTailLock.getVisibility() != View.GONE) {
                           followTailLock.setVisibility(View.GONE);
                       }
                    }
                    else { // show the user that the content continues
                        Log.d(this.getClass().getSimpleName(), "Scrolled away, FALSE. LastVisiblePos:" + listView.getLastVisiblePosition() +
                                " headerViewsCount:" + listView.getHeaderViewsCount() + " getFooterviewsCount:" + listView.getFooterViewsCount() +
                                 "Adapter count :" + logLineAdapter.getCount() + "Scroll state: "+ scrollState);
                        logLineAdapter.FollowTail = false;
                        if(followTailLock.getVisibility() != View.VISIBLE) {
                            followTailLock.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Required by the interface; no work is done per scroll frame.
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }

    }

    /**
     * Opens bma_log.json and returns its deserialized text. A missing file reaches the caller as
     * the FileNotFoundException from openFileInput; with no context it returns an empty string.
     */
    private String getCurrentLog() throws IOException {
        String logfileText = "";
        if (getContext() != null) {
            FileInputStream fileInputStream = getContext().getApplicationContext().openFileInput("bma_log.json");
            logfileText = logSerialization.getDeserializedLogFromFile(fileInputStream);
        }
        return logfileText;
    }

    /**
     * Wraps managed preferences and device details between start and end marker lines, beginning
     * with a newline so the block starts on its own line in the log.
     */
    private String  getDeviceInformationString(Context context){
        StringBuilder deviceInfoString = new StringBuilder();

        PreferencesUtil preferencesUtil = new PreferencesUtil(context);
        String managedPreferences = preferencesUtil.getFormattedPrefsForSharing();

        deviceInfoString.append("\n");
        deviceInfoString.append("######## Device Information Start #########");
        deviceInfoString.append("\n");
        deviceInfoString.append(managedPreferences);
        deviceInfoString.append("\n");
        addDeviceInformation(deviceInfoString, context);
        deviceInfoString.append("######## Device Information End   #########");

        return deviceInfoString.toString();
    }

    /**
     * Appends one "label: value" line per item to the builder, in a fixed order between "Device
     * Information" header and footer lines.
     */
    @SuppressLint("HardwareIds")
    private void addDeviceInformation(StringBuilder log, Context context) {
        Factory factory = new Factory(context);
        AppsUtil appsUtil = factory.getAppsUtil();

        log.append("Device Information\n");
        log.append("-------------------");
        log.append("\n");
        log.append("\n");

        // general app/android info
        log.append("bMA version: ");
        // The version shown is a fixed literal, formatted as 24.2.140 (2019084073), not read from
        // the installed package.
        log.append(String.format("%s (%s)", "24.2.140", 2019084073));
        log.append("\n");
        log.append("Android version codename: ");
        log.append(Build.VERSION.CODENAME);
        log.append("\n");
        log.append("Android version SDK: ");
        log.append(Build.VERSION.SDK_INT);
        log.append("\n");
        log.append("Android version: ");
        log.append(BuildVersionUtil.getAndroidVersion());
        log.append("\n");
        log.append("Android security update: ");
        log.append(Build.VERSION.SECURITY_PATCH);
        log.append("\n");
        // Adds a system-update line only on API 26 and later on devices managed by this app;
        // otherwise nothing is appended.
        addSystemUpdateInfo(context, factory, log);
        DevicePolicyManager policyManager = factory.getDevicePolicyManager();
        // Written only when a system update policy is set.
        if (policyManager.getSystemUpdatePolicy() != null) {
            log.append("System update policy: ");
            log.append(policyManager.getSystemUpdatePolicy());
            log.append("\n");
        }
        String version = appsUtil.getAppVersion("com.google.android.modulemetadata");
        // Added only when getAppVersion returns a non-empty value.
        if (version != null && !version.isEmpty()) {
            log.append("Google Play system update: ");
            log.append(version);
            log.append("\n");
        }

        // general device info
        log.append("Brand: ");
        log.append(Build.BRAND);
        log.append("\n");
        log.append("Manufacturer: ");
        log.append(Build.MANUFACTURER);
        log.append("\n");
        log.append("Model: ");
        log.append(Build.MODEL);
        log.append("\n");
        log.append("Device: ");
        log.append(Build.DEVICE);
        log.append("\n");
        log.append("Product: ");
        log.append(Build.PRODUCT);
        log.append("\n");
        log.append("Hardware: ");
        log.append(Build.HARDWARE);
        log.append("\n");
        log.append("Build number: ");
        log.append(Build.DISPLAY);
        log.append("\n");
        log.append("Build id: ");
        log.append(Build.ID);
        log.append("\n");
        log.append("Serial: ");
        log.append(new Factory(context).getUtil().getSerialSafe(false));
        log.append("\n");
        log.append("User: ");
        log.append(Build.USER);
        log.append("\n");
        log.append("Host: ");
        log.append(Build.HOST);
        log.append("\n");
        log.append("OS version: ");
        log.append(System.getProperty("os.version"));
        log.append("\n");

        // check play services
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Availability is reported by constant name; codes outside the six mapped ones become an
        // empty value.
        int result = api.isGooglePlayServicesAvailable(context);
        String resultStr = parseConnectionResult(result);
        log.append("Play Services availability: ");
        log.append(resultStr);
        log.append("\n");

        // android package info
        log.append("Play Services version: ");
        // Appended unchecked, unlike the value above; StringBuilder.append writes the text null if
        // getAppVersion returns null.
        log.append(appsUtil.getAppVersion("com.google.android.gms"));
        log.append("\n");
        log.append("Play Store version: ");
        log.append(appsUtil.getAppVersion("com.android.vending"));
        log.append("\n");

        // General data/config
        log.append("Device is provisioned: ");
        log.append(ProvisioningStateUtil.isDeviceProvisioned(context));
        log.append("\n");

        log.append("\n");
        log.append("-------------------\n");
        log.append("Device Information");
        log.append("\n");
        log.append("\n");
    }

    /**
     * Needs API 26 for getPendingSystemUpdate and runs only when this app manages the device. With
     * a pending update the line reads like "System update: available (Security patch)
     * (yyyy-MM-dd)"; any security-patch state other than TRUE, including unknown, is labelled
     * Feature update.
     */
    private void addSystemUpdateInfo(Context context, Factory factory, StringBuilder log) {
        boolean isApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (isApi26 && ProvisioningStateUtil.isManagedByTelledexDPC(context)) {
            DevicePolicyManager policyManager = factory.getDevicePolicyManager();
            SystemUpdateInfo updateInfo;
            updateInfo = policyManager.getPendingSystemUpdate(factory.getAdminComponentName());

            if (updateInfo != null) {
                log.append("System update: ");
                log.append("available ");
                log.append(updateInfo.getSecurityPatchState()
                           == SystemUpdateInfo.SECURITY_PATCH_STATE_TRUE
                           ? "(Security patch)" : "(Feature update)");

                log.append(" ");
                // date the pending update was received
                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String dateReceived = dateFormat.format(new Date(updateInfo.getReceivedTime()));
                log.append("(").append(dateReceived).append(")");
            } else {
                log.append("System update: ");
                log.append("no updates available");
            }
            log.append("\n");
        }
    }

    /**
     * Maps Play Services result codes to their constant names; any other code yields an empty
     * string.
     */
    private String parseConnectionResult(int result) {
        return switch (result) {
            case ConnectionResult.SUCCESS -> "SUCCESS";
            case ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED";
            case ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID";
            case ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING";
            default -> "";
        };
    }

    /**
     * Runs on a background executor after the user confirms. It logs the device block, writes the
     * text of bma_log.json to a private bma_log.txt in the internal files directory, overwriting
     * any earlier copy, and offers it through a FileProvider content URI. Any failure shows an
     * error toast and returns before the chooser opens.
     */
    private void shareLogfiles() {
       Logger.debug("shareLogfiles() called!");
       if(getContext() != null && getActivity() != null) {
           Context applicationContext = getContext().getApplicationContext();

           // Device Information
           String deviceInformation = getDeviceInformationString(applicationContext);
           Logger.info(deviceInformation);

           ArrayList<Uri> uris = new ArrayList<>();

           //internal log file
           try {
               String internalLogText = getCurrentLog();

               //internal file for sharing
               String internalFileNameForSharing = "bma_log.txt";

               try(FileOutputStream fileOutputStream = applicationContext.openFileOutput(internalFileNameForSharing, Context.MODE_PRIVATE)){
                   fileOutputStream.write(internalLogText.getBytes());
               }
               File fileLocation = new File(applicationContext.getFilesDir(), internalFileNameForSharing);
               // The authority must match the FileProvider declared for this app, and the files
               // directory must be covered by its path configuration, or getUriForFile throws and
               // the catch block reports the error.
               Uri internalLogFileUri = FileProvider.getUriForFile(
                       getActivity(),
                       "com.telledex.dpc.fileprovider",
                       fileLocation);
               uris.add(internalLogFileUri);
           }
           catch (Exception e) {
               Logger.error(e, "Could not read log file: ");
               ToastUtil.showToastOnUIThread(getActivity(), R.string.error_creating_external_logfile, ToastUtil.ToastDuration.LONG);
               return;
           }

           Intent intent = new Intent();
           intent.setAction(Intent.ACTION_SEND_MULTIPLE);
           intent.putExtra(Intent.EXTRA_STREAM, uris);
           intent.setType("text/plain");
           // The read grant lets the chosen app open the content URI without the file being
           // exposed publicly.
           intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
           startActivity(Intent.createChooser(intent, "Choose App"));
       }
    }


}
