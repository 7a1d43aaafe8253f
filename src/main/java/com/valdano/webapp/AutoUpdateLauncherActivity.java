/*
 * Launches the web app in a Trusted Web Activity with sticky immersive full-screen display, and
 * adds a timestamp query parameter to the launch URL only when it points at the mobile root page.
 */
package com.valdano.webapp;

import android.net.Uri;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.browser.trusted.TrustedWebActivityDisplayMode;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public final class AutoUpdateLauncherActivity extends LauncherActivity {

    @Override
    protected TrustedWebActivityDisplayMode getDisplayMode() {
        // Sticky immersive mode hides the system bars, and SHORT_EDGES lets content draw into the
        // display cutout along the short edges.
        return new TrustedWebActivityDisplayMode.ImmersiveMode(
                /* sticky= */ true,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    @Nullable
    @Override
    protected Uri getLaunchingUrl() {
        Uri launchingUrl = super.getLaunchingUrl();
        if (launchingUrl == null) {
            return null;
        }
        String scheme = launchingUrl.getScheme();
        String host = launchingUrl.getHost();
        String path = launchingUrl.getPath();
        // The scheme and host match ignores case, but the path match is exact, so "/mobile" or
        // "/Mobile/" is returned without the parameter.
        boolean isMobileRoot = "https".equalsIgnoreCase(scheme)
                && "web.sample-host.example".equalsIgnoreCase(host)
                && ("/mobile/".equals(path) || "/mobile/index.html".equals(path));
        if (!isMobileRoot) {
            return launchingUrl;
        }
        // Cache buster for the mobile root URL only: appends the current time as a
        // query parameter.
        return launchingUrl.buildUpon()
                .appendQueryParameter("plgFresh", Long.toString(System.currentTimeMillis()))
                .build();
    }
}
