/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: updates the Play
 * Store ("Phonesky") when the options ask for it (usePhoneskyUpdater): downloads it, as the pinned
 * build if isDownloadPhoneskyPin, and installs it, reporting each as a step (the installer reports
 * the result).
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Step;

import java.io.InputStream;

class PhoneskyUpdater {
    private final ComponentName admin;
    private final Context context;
    private final Handler backgroundHandler;

    PhoneskyUpdater(ComponentName admin, Context context, Handler backgroundHandler) {
        this.admin = admin;
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    void updatePhonesky(PhoneskyUpdaterCallback callback, WorkingEnvironmentOptions options) {
        callback.onStart(Step.PLAY_STORE_PIN_DOWNLOAD);
        new PlayStoreDownloader(context, backgroundHandler).downloadPlayStore(
                new PlayStoreDownloader.DownloadCompleteListener() {
                    @Override
                    public void onComplete(InputStream apkInputStream) {
                        callback.onEnd(Step.PLAY_STORE_PIN_DOWNLOAD);
                        callback.onStart(Step.PLAY_STORE_PIN_INSTALL);
                        new PlayStoreInstaller(context, admin, backgroundHandler).installPlayStore(apkInputStream, callback);
                    }

                    @Override
                    public void onFailure(Error error) {
                        callback.onEnd(Step.PLAY_STORE_PIN_DOWNLOAD);
                        callback.onUpdateFailure(error);
                    }

                    @Override
                    public void onProgressChange(float progress) {
                        callback.onProgressChange(progress);
                    }
                },
                options.isDownloadPhoneskyPin);
    }
}
