package com.telledex.dpc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.telledex.dpc.R;
import com.telledex.dpc.tinylog.LogLine;
import com.telledex.dpc.tinylog.LogSerialization;
import com.telledex.dpc.ui.activities.MainToolbarActivity;
import com.telledex.dpc.ui.fragments.AboutFragment;
import com.telledex.dpc.ui.fragments.LicensingFragment;
import com.telledex.dpc.ui.fragments.ShowLogfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.tinylog.Level;

/** The screens of the main screen's overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsTheVersionAndItsMenuTheLicences() {
        MainToolbarActivity activity = Robolectric.buildActivity(MainToolbarActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.about_view_menu_item);
        assertTrue(MainScreenTest.shown(activity) instanceof AboutFragment);
        // This literal has to follow the app's version name.
        assertEquals("Telledex DPC 24.2.140", ((TextView) activity.findViewById(R.id.bmaMajorVersionTextView)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.show_lics);
        assertTrue(MainScreenTest.shown(activity) instanceof LicensingFragment);
        assertTrue(((TextView) activity.findViewById(R.id.textViewLicences)).getText().toString().contains("OkHttp\nApache License 2.0"));
    }

    @Test
    public void logFileIsShownSharedAndDeleted() throws Exception {
        // Mode 0 is MODE_PRIVATE, so any earlier log file is overwritten.
        try (FileOutputStream out = app.openFileOutput("bma_log.json", 0)) {
            // One line in the stored JSON log format. The viewer lists it as its first row.
            out.write(new LogSerialization().getSerializedLogLine(new LogLine(Level.INFO, "Enrollment finished",
                    "2026-01-02 03:04:05.000", "main", "Test", "run", null)).getBytes(StandardCharsets.UTF_8));
        }
        MainToolbarActivity activity = Robolectric.buildActivity(MainToolbarActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuitem_logging);
        assertTrue(MainScreenTest.shown(activity) instanceof ShowLogfileFragment);
        assertTrue(((ListView) activity.findViewById(R.id.listViewLog)).getAdapter().getItem(0).toString().contains("Enrollment finished"));

        shadowOf(activity).clickMenuItem(R.id.shareLog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = null;
        // The chooser appears only after work off the test thread. This polls up to 200 × 20 ms,
        // about 4 s, idling the looper each round.
        for (int i = 0; chooser == null && i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("text/plain", share.getType());
        Uri uri = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        File shared = new File(app.getFilesDir(), "bma_log.txt");
        // The export is shared through the FileProvider authority, not as a file URI.
        assertEquals(FileProvider.getUriForFile(app, "com.telledex.dpc.fileprovider", shared), uri);
        assertTrue(read(shared).contains("Enrollment finished"));

        shadowOf(activity).clickMenuItem(R.id.saveLog);
        File saved = new File(app.getExternalFilesDir(null), "bma_log.txt");
        // Saving finishes asynchronously too and is polled the same way, about 4 s at most.
        for (int i = 0; !read(saved).contains("Enrollment finished") && i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The saved text starts with a byte order mark.
        assertTrue(read(saved).startsWith("\ufeff") && read(saved).contains("Enrollment finished"));

        shadowOf(activity).clickMenuItem(R.id.deleteLog);
        assertFalse(new File(app.getFilesDir(), "bma_log.json").exists());
        // Deleting removes the stored JSON log and the saved copy alike.
        assertFalse(saved.exists());
    }

    /**
     * A missing file reads as "", so the polling loop can run before the file exists.
     */
    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
