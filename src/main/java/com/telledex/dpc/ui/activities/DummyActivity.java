/*
 * Shows the fixed activity_dummy layout when created and has no other behaviour.
 */
package com.telledex.dpc.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telledex.dpc.R;

public class DummyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);
    }
}
