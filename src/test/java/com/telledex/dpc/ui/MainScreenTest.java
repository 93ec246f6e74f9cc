package com.telledex.dpc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.TestWorkerBuilder;

import com.google.android.material.navigation.NavigationView;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.StubServerEnrollment;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ComplianceRuleOrIncidentType;
import com.telledex.dpc.rest.DataTransferObjects.IncidentApp;
import com.telledex.dpc.rest.DataTransferObjects.IncidentInformation;
import com.telledex.dpc.ui.activities.MainToolbarActivity;
import com.telledex.dpc.ui.fragments.BackgroundLocationExplainerFragment;
import com.telledex.dpc.ui.fragments.ComplianceIncidentDetailFragment;
import com.telledex.dpc.ui.fragments.ComplianceListFragment;
import com.telledex.dpc.ui.fragments.ComplianceOverviewFragment;
import com.telledex.dpc.ui.fragments.InformationFragment;
import com.telledex.dpc.workers.CheckComplianceWorker;
import com.telledex.stub.server.StubServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's compliance and information screens, opened from the notifications, the drawer and the up arrow. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void enroll() throws Exception {
        // The screens' background work runs on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The screens load their data from this stub server. It is stopped after each test.
        server = StubServerEnrollment.enroll(app);
    }

    @After
    public void stop() {
        server.stop();
        // Restores RxJava's default schedulers so the trampoline override does not leak into later
        // tests in the same JVM.
        RxJavaPlugins.reset();
    }

    /**
     * Fragment transactions are posted to the main looper. Idling a simulated second lets them
     * finish before the content frame is read. MainMenuScreensTest uses this too.
     */
    static Fragment shown(MainToolbarActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * A TextSwitcher holds two TextViews, and only the current one is displayed.
     */
    private static String text(TextSwitcher switcher) {
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    @Test
    public void overviewShowsTheServersComplianceState() {
        // A single incident is enough for the overview to report non-compliance.
        server.incidents.add(incident(ComplianceRuleOrIncidentType.OS, "Android version too old", null));

        MainToolbarActivity activity = Robolectric.buildActivity(MainToolbarActivity.class).setup().get();

        assertTrue(shown(activity) instanceof ComplianceOverviewFragment);
        assertEquals(activity.getString(R.string.status_compliance_notcompliant), text(activity.findViewById(R.id.textSwitcherComplianceState)));
    }

    @Test
    public void complianceNotificationOpensTheIncidentsAndATapItsDetails() {
        server.incidents.add(incident(ComplianceRuleOrIncidentType.OS, "Android version too old", null));
        server.incidents.add(incident(ComplianceRuleOrIncidentType.MissingApp, "Required app missing", "com.example.mail"));
        // Runs the worker directly. It loads the incidents and posts the notification whose tap
        // intent is used below.
        TestWorkerBuilder.from(app, CheckComplianceWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationEnum.COMPLIANCE.getId());

        MainToolbarActivity activity = Robolectric.buildActivity(MainToolbarActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();

        assertTrue(shown(activity) instanceof ComplianceListFragment);
        // Opening the screen from the notification cancels it.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationEnum.COMPLIANCE.getId()));
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // A RecyclerView binds rows only after layout. A measure spec of 0 is UNSPECIFIED, and
        // 1080×1920 is large enough for all four rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Groups in name order, each under its header.
        String[] rows = {"General", "Android version too old", "Missing apps", "Mail\nRequired app missing"};
        for (int i = 0; i < rows.length; i++) {
            // Each app row shows the app name, a newline, then the description.
            assertEquals(rows[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }

        // Position 3 is the app row under "Missing apps".
        list.findViewHolderForAdapterPosition(3).itemView.performClick();

        assertTrue(shown(activity) instanceof ComplianceIncidentDetailFragment);
        assertEquals("Mail", ((TextView) activity.findViewById(R.id.textViewIncidentDetailsMainHeading)).getText().toString());
        // An incident naming an app offers the Play Store link.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewPlayStoreLink).getVisibility());

        // android.R.id.home is the toolbar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown(activity) instanceof ComplianceListFragment);
    }

    @Test
    public void drawerOpensTheDeviceInformationAndTheUpArrowLeadsBack() {
        ActivityController<MainToolbarActivity> controller = Robolectric.buildActivity(MainToolbarActivity.class).setup();
        MainToolbarActivity activity = controller.get();
        shown(activity);
        DrawerLayout drawer = activity.findViewById(R.id.content_layout);
        // The drawer is opened without animation, so no looper time is needed.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_menu_info_fragment, 0);
        // The app closes the drawer (animated); the item opens once it is closed.
        drawer.closeDrawer(GravityCompat.START, false);

        assertTrue(shown(activity) instanceof InformationFragment);
        // Row 1 is the device name row.
        View deviceName = informationRow(activity, 1);
        assertEquals(activity.getString(R.string.device_name_heading), ((TextView) deviceName.findViewById(R.id.textviewHeading)).getText().toString());
        String name = new PreferencesUtil(app).get("device_name");
        // Enrollment stored a device name. A non-empty value keeps the comparison below
        // meaningful.
        assertFalse(name.isEmpty());
        assertEquals(name, text(deviceName.findViewById(R.id.textviewContent)));
        // Restored without an enter animation, the list fills all the same.
        activity = controller.recreate().get();
        assertTrue(shown(activity) instanceof InformationFragment);
        assertEquals(name, text(informationRow(activity, 1).findViewById(R.id.textviewContent)));
        // The same toolbar is checked again after going up.
        Toolbar toolbar = activity.findViewById(R.id.toolbar_layout);
        // On a sub-screen the navigation icon is the up arrow, not the drawer toggle.
        assertFalse(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown(activity) instanceof ComplianceOverviewFragment);
        // Back on the top-level screen the home button is the drawer icon again.
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
    }

    private static View informationRow(MainToolbarActivity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.recycler_view_information);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void backgroundLocationNotificationOpensTheExplainer() {
        // The app is device owner when the notification is built. The explainer text checked below
        // is the one for this case.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        NotificationUtil.showBackgroundLocationNotification(app);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationEnum.BACKGROUND_LOCATION_PERMISSION.getId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();

        MainToolbarActivity activity = Robolectric.buildActivity(MainToolbarActivity.class, intent).setup().get();

        assertTrue(shown(activity) instanceof BackgroundLocationExplainerFragment);
        assertEquals(activity.getString(R.string.background_location_fragment_text_fully),
                ((TextView) activity.findViewById(R.id.blf_text)).getText().toString());
        // Opening the explainer from the notification records the tap.
        assertTrue(new PreferencesUtil(app).getBoolean("BACKGROUND_LOCATION_NOTIFICATION_CLICKED"));
    }

    /**
     * Builds an incident with a fixed timestamp. With a package name it gets one app named "Mail";
     * with null, its app list stays as created.
     */
    private static IncidentInformation incident(ComplianceRuleOrIncidentType type, String description, String packageName) {
        IncidentInformation incident = new IncidentInformation();
        incident.Type = type;
        incident.Description = description;
        incident.Timestamp = "2026-01-02T03:04:05+0000";
        if (packageName != null) {
            IncidentApp app = new IncidentApp();
            app.Name = "Mail";
            app.BundleIdentifier = packageName;
            incident.Apps.add(app);
        }
        return incident;
    }
}
