/*
 * Stand-in for the Trusted Web Activity launcher base, which is not served: on create it hands the
 * launching URL and the display mode on to a browser with a VIEW intent and finishes. It opens no
 * browser session and checks no asset links.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
    private static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl())
                .putExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE, getDisplayMode().toBundle()));
        finish();
    }

    /** The start intent's data, else the activity's default URL meta-data. */
    @Nullable
    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) {
            return data;
        }
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString(METADATA_DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    /**
     * This always returns DefaultMode and ignores meta-data. The library's LauncherActivity takes
     * the display mode from the activity's meta-data.
     */
    protected TrustedWebActivityDisplayMode getDisplayMode() {
        return new TrustedWebActivityDisplayMode.DefaultMode();
    }
}
