/*
 * Shows one compliance incident: an icon, a heading, the description, the detection time, and the
 * installed and allowed or disallowed versions. The incident is passed in the arguments as a
 * Serializable IncidentDetails through newInstance and read back in onCreate. The views found in
 * onCreateView are filled in onStart, relying on the fragment lifecycle to run the earlier two
 * steps first. The incident type chooses the icon and heading; app incidents also walk an icon
 * fallback chain and show a link to the app's store listing. The details text is built by
 * appending lines to what the view already holds.
 */
package com.telledex.dpc.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.telledex.dpc.R;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ComplianceRuleOrIncidentType;
import com.telledex.dpc.util.IconCache;
import com.telledex.dpc.util.PackageManagerUtils;
import com.telledex.dpc.util.TimeUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.tinylog.Logger;

public class ComplianceIncidentDetailFragment extends NavigationHelperFragment {
    private static final String ARG_DETAILS = "arg_details";

    private @Nullable IncidentDetails mDetails;

    private @Nullable TextView mTextViewDescription;
    private @Nullable TextView mTextViewDetails;
    private @Nullable ImageView mImageViewIncidentIcon;
    private @Nullable TextView mTextViewIncidentDetailsMainHeading;
    private @Nullable TextView mTextViewPlayStoreLink;

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment ComplianceIncidentDetailFragment.
     */
    public static ComplianceIncidentDetailFragment newInstance(IncidentDetails details) {
        ComplianceIncidentDetailFragment fragment = new ComplianceIncidentDetailFragment();
        Bundle args = new Bundle();
        // Storing the details in the arguments Bundle lets them survive fragment recreation;
        // onCreate reads them back.
        args.putSerializable(ARG_DETAILS, details);
        fragment.setArguments(args);

        return fragment;
    }

    private void openPlayStore(@Nullable String packageName) {
        // A null or empty package name makes the tap do nothing, rather than opening a store page
        // without an id.
        if (packageName == null || packageName.equals("")) {
            return;
        }

        try {
            // The market: scheme is tried first so an installed store app can open. If no activity
            // handles it, the same listing is opened as an https URL, and if that also fails the
            // error is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
                        ".google.com/store/apps/details?id=" + packageName)));
            } catch (Exception ignored) {
                Logger.error("No handler found for: https://play.google.com/store/apps/details?id=" +
                        packageName);
            }
        }
    }

    @Override
    public String getParentFragmentName() {
        // Names the incident list fragment as this screen's parent for navigation.
        return ComplianceListFragment.class.getName();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // On API 33 and later, the typed getSerializable overload checks the class. Older
            // releases lack that overload, so the result must be cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mDetails = getArguments().getSerializable(ARG_DETAILS,
                        IncidentDetails.class);
            } else {
                mDetails = (IncidentDetails) getArguments().getSerializable(ARG_DETAILS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_compliance_incident_detail, container, false);

        mTextViewDescription = view.findViewById(R.id.textViewIncidentDescription);
        mTextViewDetails = view.findViewById(R.id.textViewIncidentDetails);
        mImageViewIncidentIcon = view.findViewById(R.id.imageViewIncidentIcon);
        mTextViewIncidentDetailsMainHeading = view.findViewById(R.id.textViewIncidentDetailsMainHeading);
        mTextViewPlayStoreLink = view.findViewById(R.id.textViewPlayStoreLink);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without arguments, for example when the fragment is created without newInstance, nothing
        // is filled and the views keep their layout defaults.
        if (null == mDetails) {
            Logger.warn("No incident details set.");
            return;
        }

        mTextViewDescription.setText(mDetails.getDescription());

        // Only Jailbreak, OutdatedInfo, the three app types and OS are matched. With any other
        // type the icon and heading are left as they are, while the description and details are
        // still filled.
        switch (mDetails.getIncidentType()) {
            case Jailbreak:
                mImageViewIncidentIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.droid_root, null));
                mTextViewIncidentDetailsMainHeading.setText(getString(R.string.textview_incident_rooted));
                break;
            case OutdatedInfo:
                mImageViewIncidentIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_outdated_clock, null));
                mTextViewIncidentDetailsMainHeading.setText(getString(R.string.textview_groupname_outdated));
                break;
            case MissingApp:
            case BlacklistedApp:
            case InvalidVersionApp:
                // Try to get the actual app icon. If not available, get icon from cache.
                // If not in cache, use default icon.
                Drawable icon = PackageManagerUtils.getAppIcon(getContext(), mDetails.getAppPackageName());
                // Fallback order: the installed app's own icon, then a bundled drawable for one
                // hard-coded package, then bitmap bytes from IconCache, then a generic unknown-app
                // drawable.
                if (null != icon) {
                    mImageViewIncidentIcon.setImageDrawable(icon);
                } else {
                    if (mDetails.getAppPackageName().equals("com.bartoso.office")) {
                        mImageViewIncidentIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.ic_bartoso_office, null));
                    } else {
                        // Check if we have an icon cached and display it
                        byte[] iconBytes = IconCache.getIcon(getContext(), mDetails.getAppPackageName());
                        if (null != iconBytes) {
                            Bitmap bm = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                            mImageViewIncidentIcon.setImageBitmap(bm);
                        } else {
                            mImageViewIncidentIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                    R.drawable.unknown_app_t, null));
                        }
                    }
                }
                mTextViewIncidentDetailsMainHeading.setText(mDetails.getAppName());

                // Offer option to open PlayStore
                mTextViewPlayStoreLink.setVisibility(View.VISIBLE);
                // The lambda reads the package name from mDetails when tapped. openPlayStore then
                // decides between the market: and https forms.
                mTextViewPlayStoreLink.setOnClickListener(v -> openPlayStore(mDetails.getAppPackageName()));
                break;
            case OS:
                mImageViewIncidentIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_symbol_red_x, null));
                mTextViewIncidentDetailsMainHeading.setText(getString(R.string.textview_incident_OS));
                break;
        }

        try {
            // The ISO 8601 string is parsed and formatted in the device's default time zone,
            // giving "<detected label>: <local date and time>". On a parse error the stack trace
            // is printed, and the version lines below append to whatever text the view already
            // holds.
            Date timestamp = TimeUtil.parseDateFromISO8601TimeString(mDetails.getDetectedTimestamp());
            mTextViewDetails.setText(String.format("%s: %s",
                    getString(R.string.textview_incident_detected),
                    TimeUtil.getDateTimeString(TimeZone.getDefault(), timestamp, getContext())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Example: version "2.1" and target "3.0" on a BlacklistedApp append "\n<installed label>:
        // 2.1\n<not-allowed label>: 3.0". Any other type uses the allowed-version label instead.
        // When the version is reported empty, both lines are skipped, even if a target version
        // exists.
        if (!Strings.isEmptyOrWhitespace(mDetails.getVersion())) {
            mTextViewDetails.setText(String.format("%s\n%s: %s", mTextViewDetails.getText(),
                            getString(R.string.installedVersion),
                            mDetails.getVersion()));

            if (!Strings.isEmptyOrWhitespace(mDetails.getTargetVersion())) {
                if (mDetails.getIncidentType() == ComplianceRuleOrIncidentType.BlacklistedApp) {
                    mTextViewDetails.setText(String.format("%s\n%s: %s", mTextViewDetails.getText(),
                                    getString(R.string.notAllowedVersion),
                                    mDetails.getTargetVersion()));
                } else {
                    mTextViewDetails.setText(String.format("%s\n%s: %s", mTextViewDetails.getText(),
                                    getString(R.string.allowedversion),
                                    mDetails.getTargetVersion()));
                }
            }
        }
    }

    /**
     * Holds the details of a compliance violation (incident) so they can be passed into the
     * fragment as a serializable argument.
     */
    public static class IncidentDetails implements Serializable {
        /**
         * This is a holder with no setters. Every field is a String or the enum, and both are
         * Serializable, so the whole object can be placed in a Bundle.
         */
        private String mDescription;
        private String mAppName;
        private String mAppPackageName;
        private ComplianceRuleOrIncidentType mIncidentType;
        private String mDetectedTimestamp; // ISO 8601 date string
        private String mVersion;
        private String mTargetVersion;

        public IncidentDetails(String description, String appName, String appPackageName,
                               ComplianceRuleOrIncidentType incidentType, String detectedTimestamp,
                               String version, String targetVersion) {
            // Each argument is stored as given, with no checks.
            mDescription = description;
            mAppName = appName;
            mAppPackageName = appPackageName;
            mIncidentType = incidentType;
            mDetectedTimestamp = detectedTimestamp;
            mVersion = version;
            mTargetVersion = targetVersion;
        }

        public String getAppName() {
            return mAppName;
        }

        public String getAppPackageName() {
            return mAppPackageName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getDetectedTimestamp() {
            return mDetectedTimestamp;
        }

        public ComplianceRuleOrIncidentType getIncidentType() {
            return mIncidentType;
        }

        public String getTargetVersion() {
            return mTargetVersion;
        }

        public String getVersion() {
            return mVersion;
        }
    }
}
