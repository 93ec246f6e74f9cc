package com.telledex.dpc.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.telledex.dpc.R;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.legacy.HelperUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.tinylog.Logger;

public class AboutFragment extends SwipeDownAwareFragment implements MenuProvider {
    @Override
    public boolean IsSwipeDownSupported() {
        return true;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        boolean profileOwner = ProvisioningStateUtil.isProfileOwnerTelledexDPC(getContext());

        if (profileOwner) {
            menuInflater.inflate(R.menu.aboutactivity_menu_po, menu);
        } else {
            menuInflater.inflate(R.menu.aboutactivity_menu_do, menu);
        }
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Returning false leaves every menu item unhandled here, so a selection is passed on to
        // the other handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.about_view, container, false);

        String versionName = HelperUtils.getVersionNameString(getContext());
        String version = getMajorVersion(versionName);

        TextView textViewVersion = view.findViewById(R.id.bmaMajorVersionTextView);
        textViewVersion.setText(MessageFormat.format("{0} {1}", getString(R.string.app_name),
            version));

        TextView textViewLink = view.findViewById(R.id.hyperlinkTelledexDe);
        textViewLink.setClickable(true);
        // LinkMovementMethod makes the anchor built by Html.fromHtml respond to taps. Without it,
        // the link would be styled but could not be opened.
        textViewLink.setMovementMethod(LinkMovementMethod.getInstance());
        String linkText = String.format("<a href='%s'>%s</a>",
            getString(R.string.telledexLink),
            getString(R.string.telledexLinkView));
        textViewLink.setText(Html.fromHtml(linkText, Html.FROM_HTML_MODE_LEGACY));

        TextView hyperlinkMail = view.findViewById(R.id.hyperlinkTelledexMail);
        hyperlinkMail.setText(getString(R.string.telledexInfoMail));
        SpannableStringBuilder stackBuilder = new SpannableStringBuilder();
        stackBuilder.append(getString(R.string.telledexInfoMail));
        // The span target is only a placeholder that gives the address link styling. This view has
        // no movement method, so a tap reaches the click listener below, which builds the mail
        // intent instead.
        stackBuilder.setSpan(new URLSpan("#"), 0, stackBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hyperlinkMail.setText(stackBuilder, TextView.BufferType.SPANNABLE);
        hyperlinkMail.setOnClickListener(this::onEmailClick);

        TextView privacyPolicyHyperLink = view.findViewById(R.id.hyperlinkTelledexPrivacy);
        privacyPolicyHyperLink.setMovementMethod(LinkMovementMethod.getInstance());
        String linkPrivacyPolicyText = String.format("<a href='%s'>%s</a>",
            getString(R.string.telledexLinkPrivacy),
            getString(R.string.telledexLinkPrivacyView));
        privacyPolicyHyperLink.setText(Html.fromHtml(linkPrivacyPolicyText, Html.FROM_HTML_MODE_LEGACY));

        TextView textViewClause = view.findViewById(R.id.textViewCopyRight);
        // The year is derived from a fixed epoch-millisecond constant rather than the current
        // clock. It is formatted as four digits in the default locale and inserted into the
        // resource's format string.
        textViewClause.setText(String.format(getString(R.string.telledexCopyrightText),
            new SimpleDateFormat("yyyy", Locale.getDefault()).
                 format(new Date(1731492375260L))));

        // Registering with the view lifecycle owner and RESUMED shows the menu only while the view
        // is resumed. It is removed when the view is destroyed, so recreating the view does not
        // stack duplicate menus.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        return view;
    }

    private String getMajorVersion(String version) {
        if (null == version) {
            Logger.error("Version string is null.");
            return getString(R.string.invalid_version_about_view);
        }
        // Pattern.quote is needed because split takes a regular expression, where a bare dot would
        // match every character.
        String[] versionSplit = version.split(Pattern.quote("."));

        try {
            // Examples: "1.4.2" returns "1.4.2". "1.4.0" returns "1.4". "1.4.999" returns
            // "1.4.999" with a timestamp appended. "1.4" has no third element, so indexing it
            // throws and the catch returns "1.4" unchanged.
            if (versionSplit[2] != null && !versionSplit[2].equals("") && !versionSplit[2].equals("0")) {
                String returnVersion = versionSplit[0] + "." + versionSplit[1]
                        + "." + versionSplit[2];

                // When version is 999, include the build timestamp.
                if ("999".equals(versionSplit[2])) {
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .format(new Date(1731492375260L));
                    returnVersion += " (" + timestamp + ")";
                }

                return returnVersion;
            } else {
                return versionSplit[0] + "." + versionSplit[1];
            }
        }
        catch (Exception ignored) {
            Logger.error("Get major version error. The version number is incorrect.");
            return version;
        }
    }

    public void onEmailClick(View v) {
        // The rfc822 type narrows the chooser to apps that handle mail. EXTRA_EMAIL must be a
        // String array, here holding the single address shown on screen.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.telledexInfoMail)});
        // setFlags replaces any earlier flags, and NO_HISTORY keeps the chosen app's activity out
        // of the history stack once the user leaves it.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(Intent.createChooser(i, "Select email application."));
    }
}
