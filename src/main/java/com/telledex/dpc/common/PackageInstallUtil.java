/*
 * Installs an APK file through a PackageInstaller session. installPackage creates a full-install
 * session for the given package, copies the file into it, syncs it and commits it. The commit
 * carries a broadcast IntentSender with ACTION_INSTALL_COMPLETE, addressed to this app's own
 * package, so the install outcome arrives later as that broadcast.
 */
package com.telledex.dpc.common;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.tinylog.Logger;

public class PackageInstallUtil {
    public static final String ACTION_INSTALL_COMPLETE = "com.telledex.dpc.INSTALL_COMPLETE";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static IntentSender createInstallIntentSender(Context context, int sessionId) {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        intent.setPackage(context.getPackageName());
        // Android 12 requires a mutability flag; mutable lets the installer add its status extras
        // to the broadcast.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Using the session ID as request code gives each session its own PendingIntent.
        return PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender();
    }

    public static boolean installPackage(Context context, String packageName, String apkPath){

        Logger.info("Installing APK: " + apkPath);

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInstaller packageInstaller = packageManager.getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);

            int installSessionID = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(installSessionID);

            // Writes one entry named after the package, from offset 0, with -1 as unknown length.
            OutputStream out = session.openWrite(packageName, 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            File file = new File(apkPath);
            InputStream in = new FileInputStream(file);
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // Flushes the written bytes to storage before the session is committed.
            session.fsync(out);
            in.close();
            out.close();

            session.commit(createInstallIntentSender(context, installSessionID));
            // True only means the commit was submitted; any failure before it is logged and gives
            // false.
            return true;
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }
}
