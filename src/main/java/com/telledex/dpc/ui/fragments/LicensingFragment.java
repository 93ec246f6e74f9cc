package com.telledex.dpc.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telledex.dpc.R;

/**
 * Lists the libraries the app uses, each with its licence.
 */
public class LicensingFragment extends NavigationHelperFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.licensing_fragment, container, false);
        TextView textView = view.findViewById(R.id.textViewLicences);
        // Entries are separated by a blank line. An empty array gives empty text.
        textView.setText(String.join("\n\n", getResources().getStringArray(R.array.licences)));
        return view;
    }
}
