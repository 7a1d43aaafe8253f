/*
 * Tests the launcher activity that forwards to the web app. Started from the home screen, it
 * finishes and passes on the manifest's mobile root URL with a plgFresh timestamp query, in sticky
 * immersive mode. A start URL that differs from that root passes on unchanged.
 */
package com.valdano.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateLauncherActivityTest {

    private static Intent launch(Intent start) {
        AutoUpdateLauncherActivity activity =
                Robolectric.buildActivity(AutoUpdateLauncherActivity.class, start).setup().get();
        // The activity must finish itself once it has forwarded the start.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherStartHandsOnManifestUrlWithFreshnessInStickyImmersiveMode() {
        // plgFresh must be the current time in milliseconds, so it is bounded by clock readings
        // taken before and after the launch.
        long before = System.currentTimeMillis();
        Intent view = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri url = view.getData();
        // The query is stripped before comparing, because plgFresh changes on every launch.
        assertEquals("https://web.sample-host.example/mobile/", url.buildUpon().clearQuery().build().toString());
        long fresh = Long.parseLong(url.getQueryParameter("plgFresh"));
        assertTrue(fresh >= before && fresh <= System.currentTimeMillis());

        Bundle mode = view.getBundleExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE);
        TrustedWebActivityDisplayMode.ImmersiveMode immersive =
                (TrustedWebActivityDisplayMode.ImmersiveMode) TrustedWebActivityDisplayMode.fromBundle(mode);
        assertTrue(immersive.isSticky());
    }

    @Test
    public void urlOffTheMobileRootPassesUnchanged() {
        // Each differs from the root in one way: a path with a query, another host, or http
        // instead of https. None of them gets plgFresh.
        for (String url : new String[] {
                "https://web.sample-host.example/mobile/play?table=3",
                "https://other.example/mobile/",
                "http://web.sample-host.example/mobile/"}) {
            Intent view = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            assertEquals(url, view.getData().toString());
        }
    }
}
