/*
 * Runs the app's two entry points under Robolectric on a simulated 800x360 dp landscape xxhdpi
 * screen and prints what each produces. First it starts the web-app launcher activity as the home
 * screen would and reads the VIEW intent that activity started, with its URL and display mode.
 * Then it starts Unity's game activity, installs the 1920x1080 reference viewport and reports the
 * game SurfaceView's laid-out size next to its buffer size.
 */
package com.valdano.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.unity3d.player.UnityPlayerActivity;
import com.valdano.presentation.PLGReferenceViewport;
import com.valdano.webapp.AutoUpdateLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Plays the hosts' part: Android's launcher starts the app, Unity starts its game activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class HostExample {

    @Test
    public void run() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AutoUpdateLauncherActivity webApp =
                Robolectric.buildActivity(AutoUpdateLauncherActivity.class, launcher).setup().get();
        // The launcher activity passes its work on by starting a VIEW intent.
        // getNextStartedActivity takes that recorded intent without launching anything.
        Intent view = shadowOf(webApp).getNextStartedActivity();
        TrustedWebActivityDisplayMode mode = TrustedWebActivityDisplayMode.fromBundle(
                view.getBundleExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE));
        System.out.println("launch url: " + view.getData());
        // The cast assumes the launcher asked for immersive mode. Any other display mode would
        // throw ClassCastException here.
        System.out.println("display mode: " + mode.getClass().getSimpleName()
                + " sticky=" + ((TrustedWebActivityDisplayMode.ImmersiveMode) mode).isSticky());

        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PLGReferenceViewport.install(game, 1920, 1080);
        // Idling the main looper runs any work that install posted, so the sizes read below are
        // the ones after the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The content view's first child is the Unity player frame, and the player's first child
        // is the game's SurfaceView.
        SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The screen is 2400 pixels wide (800 dp times xxhdpi's factor of 3), so the printed view
        // width differs from the 1920x1080 buffer.
        System.out.println("viewport: surface " + surface.getWidth() + "x" + surface.getHeight()
                + " buffer " + surface.getHolder().getSurfaceFrame().width()
                + "x" + surface.getHolder().getSurfaceFrame().height());
    }
}
