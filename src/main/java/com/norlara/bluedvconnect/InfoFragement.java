/*
 * Inflates the info tab and fills its version field with the versionName the package manager
 * reports for this app.
 */
package com.norlara.bluedvconnect;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Info tab: the app's version.
 */
public class InfoFragement extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        TextView version = view.findViewById(R.id.versionTextView);
        try {
            version.setText(requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("info", "No package info : " + e.getMessage());
        }
        return view;
    }
}
