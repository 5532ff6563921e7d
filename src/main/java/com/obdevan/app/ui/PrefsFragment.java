package com.obdevan.app.ui;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import obdevan.barcode.qrcode.flashlight.scanner.R;

public class PrefsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
