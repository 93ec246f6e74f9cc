/*
 * Shows why background location is used, with wording for a work profile when the app is profile
 * owner and for a fully managed device otherwise, plus a tappable privacy-policy link. Creating
 * the fragment records a preference flag showing that the related notification was clicked.
 * Swipe-down is reported as unsupported.
 */
package com.telledex.dpc.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telledex.dpc.R;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;

public class BackgroundLocationExplainerFragment extends SwipeDownAwareFragment {
    @Override
    public boolean IsSwipeDownSupported() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, including recreation after a configuration change, so the
        // flag is simply written as true again.
        new PreferencesUtil(getContext()).saveBoolean("BACKGROUND_LOCATION_NOTIFICATION_CLICKED", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.background_location_fragment, container, false);

        TextView textView = view.findViewById(R.id.blf_text);
        if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(requireContext())) {
            textView.setText(R.string.background_location_fragment_text_work_profile);
        } else {
            textView.setText(R.string.background_location_fragment_text_fully);
        }

        TextView privacyPolicyHyperLink = view.findViewById(R.id.blf_hyperlinkTelledexPrivacy);
        // Without this movement method the HTML anchor would render but not respond to taps.
        privacyPolicyHyperLink.setMovementMethod(LinkMovementMethod.getInstance());
        String linkPrivacyPolicyText = String.format("<a href='%s'>%s</a>",
                getString(R.string.telledexLinkPrivacy),
                getString(R.string.telledexLinkPrivacyView));
        privacyPolicyHyperLink.setText(Html.fromHtml(linkPrivacyPolicyText, Html.FROM_HTML_MODE_LEGACY));

        return view;
    }
}
