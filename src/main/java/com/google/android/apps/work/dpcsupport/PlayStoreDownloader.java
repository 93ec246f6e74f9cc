package com.google.android.apps.work.dpcsupport;

import static com.google.android.apps.work.dpcsupport.Constants.PLAY_STORE_DEBUG_KEY;
import static com.google.android.apps.work.dpcsupport.Constants.PLAY_STORE_RELEASE_KEY;
import static com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED;
import static com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error.PLAY_STORE_INDEX_NOT_FOUND;
import static com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND;
import static com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error.PLAY_STORE_SIGNATURE_MISMATCH;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads the Play Store from the Google servers. */
class PlayStoreDownloader extends BroadcastReceiver {

  /**
   * At most one of onComplete and onFailure is delivered per download, since both go through the
   * downloadFinished guard. onProgressChange may be called many times before that.
   */
  interface DownloadCompleteListener {
    void onComplete(InputStream apkInputStream);

    void onFailure(Error error);

    void onProgressChange(float progress);
  }

  // URIs of the Play Store app, chosen by whether the installed Play Store is signed with the
  // release or the debug key.
  static final Uri PLAY_STORE_PROD_URI =
      Uri.parse("https://play.google.com/managed/downloadManagingApp?identifier=o1u2mkmd6taq");

  static final Uri PLAY_STORE_DEBUG_URI =
      Uri.parse("https://play.google.com/managed/downloadManagingApp?identifier=ljhflno0k3nm");

  // IntentFilter that matches the download complete broadcasts sent by the DownloadManager.
  private static final IntentFilter DOWNLOAD_COMPLETE_INTENT_FILTER =
      new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

  // Timeout to trigger if the play store download never finishes
  static final long PLAY_STORE_DOWNLOAD_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(10, TimeUnit.HOURS);

  // Gives each downloader its own cache file name, so that each call writes a new file.
  static final AtomicInteger DOWNLOAD_SUFFIX = new AtomicInteger(0);

  private final Handler backgroundHandler;
  private final Context context;
  private final DownloadManager downloadManager;
  private final PackageManager packageManager;
  private DownloadCompleteListener listener;

  // The ID and result file of the queued download.
  private Long downloadId;
  private File downloadedFile;

  // If set, the current download has finished and failed or succeeded.
  private boolean downloadFinished;

  private boolean isDownloadPhoneskyPin = false;

  // The temporary file to download the play store to.
  private final String filePath;

  PlayStoreDownloader(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
    this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    this.packageManager = context.getPackageManager();
    // Each instance takes the next suffix once, so the first downloader uses
    // /dpcsupport_download_cache/play-store-0.apk and the next uses play-store-1.apk. The path is
    // relative and is appended to the external files directory in downloadPlayStore.
    this.filePath =
        String.format("/dpcsupport_download_cache/play-store-%s.apk", DOWNLOAD_SUFFIX.getAndIncrement());
  }

  /** Begins the timeout for the download. */
  private void activateTimeout() {
    // If the download has already ended when this fires, fail() returns without effect because
    // downloadFinished is set.
    backgroundHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            fail(Error.PLAY_STORE_DOWNLOAD_TIMEOUT);
          }
        },
        PLAY_STORE_DOWNLOAD_TIMEOUT_MS);
  }

  /** Unregisters the receiver and removes the queued download. */
  private void cleanup() {
    Log.i("dpcsupport", "Cleanup Play Store download");
    // cleanup() runs at most once, because fail() and success() set downloadFinished first. The
    // receiver is always registered before the first path that can reach here.
    context.unregisterReceiver(this);
    if (downloadId != null) {
      // Remove the download if it exists.
      downloadManager.remove(downloadId);
      downloadId = null;
    }
  }

  /** Marks the download as failed. Reports the error and cleans up. */
  private void fail(Error error) {
    // Only the first of failure, success or timeout is reported, and only that one triggers
    // cleanup().
    if (downloadFinished) {
      return;
    }
    downloadFinished = true;
    listener.onFailure(error);
    cleanup();
  }

  /** Returns the fraction of the download that has completed, between 0 and 1. */
  private float getDownloadProgress() {
    int columnIndexBytesSoFar;
    int columnIndexTotalSize;
    // Example: 3,000,000 of 12,000,000 bytes gives 0.25. An unknown total size, reported as -1,
    // gives 0 instead of a negative or infinite fraction.
    Query query = new Query().setFilterById(downloadId);
    Cursor cursor = null;
    try {
      cursor = downloadManager.query(query);
      cursor.moveToFirst();
      columnIndexBytesSoFar = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
      columnIndexTotalSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
      float progress = 0;
      // Indices could be -1 if the query returns no results.
      if (columnIndexBytesSoFar == -1 || columnIndexTotalSize == -1) {
        Log.e(
            "dpcsupport",
            "Download failed with reason the index is -1. "
                + "Column bytes downloaded: "
                + columnIndexBytesSoFar
                + " Column total size bytes: "
                + columnIndexTotalSize);
        fail(PLAY_STORE_INDEX_NOT_FOUND);
      } else {
        float bytesDownloadedSoFar = cursor.getInt(columnIndexBytesSoFar);
        float totalSizeBytes = cursor.getInt(columnIndexTotalSize);
        progress = totalSizeBytes > 0 ? bytesDownloadedSoFar / totalSizeBytes : 0;
      }
      return progress >= 0 ? progress : 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /** Returns a URI to download from depending on which signature is installed. */
  private Uri getPlayStoreDownloadUri() {
    Signature[] phoneskyAppSignatures;
    try {
      // Below API 28 only GET_SIGNATURES is available. From P on, the current signers come from
      // GET_SIGNING_CERTIFICATES.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        phoneskyAppSignatures =
            packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES).signatures;
      } else {
        phoneskyAppSignatures =
          packageManager
            .getPackageInfo("com.android.vending", PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo
            .getApkContentsSigners();
      }
    } catch (NameNotFoundException e) {
      Log.e("dpcsupport", "Play Store was not installed", e);
      fail(PLAY_STORE_NOT_FOUND);
      return null;
    }

    // The first signer that matches a known key decides the URI. For each signer the release key
    // is checked before the debug key.
    for (Signature signature : phoneskyAppSignatures) {
      // In pin mode the downloadPhonesky endpoint is used, with parameters such as
      // sdk=33&abi=arm64-v8a plus the same identifier as the matching fixed URI.
      Uri.Builder uriBuilder = Uri.parse("https://play.google.com/managed/downloadPhonesky").buildUpon();
      uriBuilder.appendQueryParameter("sdk", String.valueOf(VERSION.SDK_INT));
      uriBuilder.appendQueryParameter("abi", Build.SUPPORTED_ABIS[0]);
      if (signature.equals(PLAY_STORE_RELEASE_KEY)) {
        if (!isDownloadPhoneskyPin) {
          return PLAY_STORE_PROD_URI;
        }
        return uriBuilder.appendQueryParameter("identifier", "o1u2mkmd6taq").build();
      }
      if (signature.equals(PLAY_STORE_DEBUG_KEY)) {
        if (!isDownloadPhoneskyPin) {
          return PLAY_STORE_DEBUG_URI;
        }
        return uriBuilder.appendQueryParameter("identifier", "ljhflno0k3nm").build();
      }
    }

    // No signer matched. A null return tells downloadPlayStore that the failure has already been
    // reported.
    Log.e("dpcsupport", "No matching Play Store signature found.");
    fail(PLAY_STORE_SIGNATURE_MISMATCH);
    return null;
  }

  /**
   * Handles a completed download by opening the file stream and passing it to the listener if
   * successful. Handles errors by reporting them to the listener and cleaning up.
   */
  private void processCompletedDownload(Long downloadId) {
    // A broadcast for any other download is ignored. That includes any broadcast while downloadId
    // is null, which is before enqueue and after cleanup.
    if (!downloadId.equals(this.downloadId)) {
      // We can safely ignore the broadcast if it is not for this download.
      return;
    }

    int columnIndexStatus;
    int columnIndexReason;

    int status;
    int reason;
    Query query = new Query().setFilterById(this.downloadId);
    Cursor cursor = null;
    try {
      cursor = downloadManager.query(query);
      cursor.moveToFirst();
      columnIndexStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
      columnIndexReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
      // Indices could be -1 if the query returns no results.
      if (columnIndexStatus == -1 || columnIndexReason == -1) {
        Log.e(
            "dpcsupport",
            "Download failed with reason the index is -1. "
                + "Column status: "
                + columnIndexStatus
                + " Column reason: "
                + columnIndexReason);
        fail(PLAY_STORE_INDEX_NOT_FOUND);
        return;
      }
      status = cursor.getInt(columnIndexStatus);
      reason = cursor.getInt(columnIndexReason);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // The file is opened before success() runs cleanup(), which removes the download.
    if (status == DownloadManager.STATUS_SUCCESSFUL) {
      FileInputStream stream;
      try {
        stream = new FileInputStream(downloadedFile);
        Log.i("dpcsupport", "Completed Play Store download.");
      } catch (IOException e) {
        Log.e("dpcsupport", "Failed to open play store apk", e);
        fail(PLAY_STORE_DOWNLOAD_FAILED);
        return;
      }
      success(stream);
    } else {
      // reason is DownloadManager's COLUMN_REASON, for example an HTTP status or an ERROR_* code.
      Log.e("dpcsupport", "Download failed with reason " + reason + ".");
      fail(PLAY_STORE_DOWNLOAD_FAILED);
    }
  }

  /** Downloads Play Store to the cached file. */
  void downloadPlayStore(final DownloadCompleteListener listener) {
    this.listener = listener;
    // Register for this download to complete.
    if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
      context.registerReceiver(this, DOWNLOAD_COMPLETE_INTENT_FILTER, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(this, DOWNLOAD_COMPLETE_INTENT_FILTER);
    }

    // The receiver is registered first, so that cleanup() can unregister it when this lookup
    // fails. On null the failure has already been reported.
    Uri uri = getPlayStoreDownloadUri();
    if (uri == null) {
      return;
    }

    // The timeout starts only once there is something to download.
    activateTimeout();

    String filePath =
        context.getApplicationContext().getExternalFilesDir(null) + this.filePath;
    this.downloadedFile = new File(filePath);
    // Creates the cache directory so the download destination can be written.
    this.downloadedFile.getParentFile().mkdirs();

    // Create the download request, and queue it.
    Request request =
        new Request(uri)
            .setDestinationUri(Uri.fromFile(downloadedFile))
            .setVisibleInDownloadsUi(false)
            .setNotificationVisibility(Request.VISIBILITY_HIDDEN);
    // This is set before the progress loop starts, because getDownloadProgress queries by this ID.
    downloadId = downloadManager.enqueue(request);
    // Call onProgressChange every second until the download finishes.
    backgroundHandler.post(
        new Runnable() {
          @Override
          public void run() {
            if (!downloadFinished) {
              float progress = getDownloadProgress();
              listener.onProgressChange(progress);
              // The loop reposts itself every second and stops at the first run after
              // downloadFinished is set.
              backgroundHandler.postDelayed(this, 1000L);

            }
          }
        });
  }

   /** isDownloadPhoneskyPin determines whether Phonesky OMADM is used. */
   void downloadPlayStore(final DownloadCompleteListener listener, boolean isDownloadPhoneskyPin) {
    // This must be set before downloading starts, because getPlayStoreDownloadUri reads it.
    this.isDownloadPhoneskyPin = isDownloadPhoneskyPin;
    downloadPlayStore(listener);
  }
  /** Called when the Play Store download completes successfully. */
  private void success(InputStream stream) {
    if (downloadFinished) {
      return;
    }
    downloadFinished = true;
    listener.onComplete(stream);
    cleanup();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Handling is done on the background handler, the same thread as the progress loop and the
    // timeout.
    backgroundHandler.post(
        new Runnable() {
          @Override
          public void run() {
            // A missing extra gives -1, which processCompletedDownload ignores unless it equals
            // the queued ID.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            processCompletedDownload(downloadId);
          }
        });
  }
}
