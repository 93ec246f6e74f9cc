package com.telledex.dpc.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.telledex.dpc.R;
import com.telledex.dpc.databinding.EnrollmentFragmentBinding;
import com.telledex.dpc.databinding.EnrollmentFragmentBindingImpl;
import com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutResourcesTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TelledexDPC);

    /** Each layout the code inflates, then pairs of (view id, type the code casts it to); NO_ID is the root. */
    private static final Object[][] LAYOUTS = {
        {R.layout.activity_main_menu, R.id.toolbar_layout, Toolbar.class, R.id.toolbar_layout_inner, LinearLayout.class,
            R.id.content_layout, DrawerLayout.class, R.id.nav_view, NavigationView.class,
            R.id.swiperefresh_layout, SwipeRefreshLayout.class, R.id.content_frame, FrameLayout.class},
        {R.layout.activity_enrollment, R.id.toolbar_layout, Toolbar.class, R.id.content_frame, FrameLayout.class},
        {R.layout.compliance_overview_fragment, R.id.textSwitcherComplianceState, TextSwitcher.class,
            R.id.imageSwitcherComplianceState, ImageSwitcher.class},
        {R.layout.comliance_list_fragment, R.id.my_recycler_view, RecyclerView.class},
        {R.layout.fragment_compliance_incident_detail, R.id.imageViewIncidentIcon, ImageView.class,
            R.id.textViewIncidentDetailsMainHeading, TextView.class, R.id.textViewIncidentDescription, TextView.class,
            R.id.textViewIncidentDetails, TextView.class, R.id.textViewPlayStoreLink, TextView.class},
        {R.layout.information_view, R.id.recycler_view_information, RecyclerView.class},
        {R.layout.information_item, View.NO_ID, ConstraintLayout.class, R.id.textviewHeading, TextView.class,
            R.id.textviewContent, TextSwitcher.class},
        {R.layout.about_view, R.id.bmaMajorVersionTextView, TextView.class, R.id.hyperlinkTelledexDe, TextView.class,
            R.id.hyperlinkTelledexMail, TextView.class, R.id.hyperlinkTelledexPrivacy, TextView.class,
            R.id.textViewCopyRight, TextView.class},
        {R.layout.background_location_fragment, R.id.blf_text, TextView.class, R.id.blf_hyperlinkTelledexPrivacy, TextView.class},
        {R.layout.logviewer_ui, R.id.listViewLog, ListView.class, R.id.progress_overlay, View.class, R.id.followTailLock, View.class},
        {R.layout.logviewer_item, R.id.logmessage, TextView.class},
        {R.layout.dedicated_mode_view, R.id.dedicatedAppListContainer, LinearLayout.class},
        {R.layout.list_empty_view}, {R.layout.list_empty_view_not_installed}, {R.layout.password_compliance}, {R.layout.activity_dummy},
        {R.layout.dd_mode_password_dialog, R.id.dd_mode_pin_dialog_UserNote, TextView.class,
            R.id.dd_mode_pin_dialog_EditText, EditText.class, R.id.ok_button, android.widget.Button.class},
        {R.layout.password_info_dialog, R.id.toolbar_layout, View.class, R.id.passwordInfoTitle, TextView.class,
            R.id.textViewPasswordInfoDialogText, TextView.class, R.id.textViewPasswordInfoDialogMessage, TextView.class,
            R.id.passwd_ok, View.class},
    };

    /** Each menu the code inflates, then the item ids its handlers compare against. */
    private static final int[][] MENUS = {
        {R.menu.maintoolbar_settings, R.id.menuitem_logging, R.id.about_view_menu_item},
        {R.menu.maintoolbar_settings_enrollment_po, R.id.menuitem_logging},
        {R.menu.maintoolbar_settings_enrollment_do, R.id.menuitem_logging, R.id.menuitem_wipe},
        {R.menu.aboutactivity_menu_po, R.id.show_lics, R.id.show_background_location_fragment},
        {R.menu.aboutactivity_menu_do, R.id.show_lics, R.id.show_background_location_fragment},
        {R.menu.logactivity_menu, R.id.saveLog, R.id.deleteLog, R.id.shareLog},
    };

    @Test
    public void layoutsInflateWithTheViewsTheCodeLooksUp() {
        for (Object[] layout : LAYOUTS) {
            String name = context.getResources().getResourceEntryName((int) layout[0]);
            View root = LayoutInflater.from(context).inflate((int) layout[0], new FrameLayout(context), false);
            for (int i = 1; i < layout.length; i += 2) {
                int id = (int) layout[i];
                View view = id == View.NO_ID ? root : root.findViewById(id);
                assertTrue(name + ": " + (id == View.NO_ID ? "root" : context.getResources().getResourceEntryName(id)),
                        ((Class<?>) layout[i + 1]).isInstance(view));
            }
            if ((int) layout[0] == R.layout.activity_main_menu) {
                Menu drawer = ((NavigationView) root.findViewById(R.id.nav_view)).getMenu();
                assertNotNull(drawer.findItem(R.id.drawer_menu_compliance_overview_fragment));
                assertNotNull(drawer.findItem(R.id.drawer_menu_info_fragment));
            }
        }
    }

    @Test
    public void menusHoldTheItemsTheCodeHandles() {
        for (int[] menuIds : MENUS) {
            Menu menu = new PopupMenu(context, new View(context)).getMenu();
            new MenuInflater(context).inflate(menuIds[0], menu);
            for (int i = 1; i < menuIds.length; i++) {
                assertNotNull(context.getResources().getResourceEntryName(menuIds[0]), menu.findItem(menuIds[i]));
            }
        }
    }

    @Test
    public void enrollmentLayoutBindsItsFieldsToTheViewModel() {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.enrollment_fragment, null, false);
        assertTrue(binding instanceof EnrollmentFragmentBindingImpl);
        EnrollmentActivityVM viewModel = new EnrollmentActivityVM(RuntimeEnvironment.getApplication());
        ((EnrollmentFragmentBinding) binding).setViewmodel(viewModel);
        binding.executePendingBindings();
        ((EnrollmentFragmentBinding) binding).editTextServerAddress.setText("localhost:8443");
        assertEquals("localhost:8443", viewModel.serverFieldObservable.get());
    }
}
