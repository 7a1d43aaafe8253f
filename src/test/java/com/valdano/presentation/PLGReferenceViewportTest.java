/*
 * Tests that installing the reference viewport on Unity's activity keeps the game SurfaceView
 * filling its parent with no scale or offset, while fixing its buffer to the reference size. It
 * also checks that touches are rescaled from view pixels to buffer pixels before the activity sees
 * them. The 800x360 dp xxhdpi landscape screen makes the surface 2400 pixels wide.
 */
package com.valdano.presentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class PLGReferenceViewportTest {

    /** The Unity activity, keeping the touches that reach it. */
    public static final class TouchActivity extends UnityPlayerActivity {
        MotionEvent touched;

        @Override public boolean onTouchEvent(MotionEvent event) {
            touched = MotionEvent.obtain(event);
            return true;
        }
    }

    private TouchActivity activity;
    private SurfaceView surface;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(TouchActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private void install(int width, int height) {
        PLGReferenceViewport.install(activity, width, height);
        // Idles so that any work install posted has run before the test reads layout and buffer
        // sizes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void surfaceFillsParentWithFixedBufferAndTouchesAreRescaled() {
        install(1920, 1080);

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().height);
        // No scale and no translation: the view keeps its full size, and only the buffer is fixed.
        assertEquals(1f, surface.getScaleX(), 0f);
        assertEquals(0f, surface.getTranslationX(), 0f);
        assertEquals(new Rect(0, 0, 1920, 1080), surface.getHolder().getSurfaceFrame());

        assertEquals(2400, surface.getWidth());
        long now = SystemClock.uptimeMillis();
        // The touch sits at the view's horizontal centre, 1200 of 2400, and must arrive at 1200 ×
        // 1920 / 2400 = 960, the buffer's centre.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1200f, 540f, 0));
        assertEquals(960f, activity.touched.getX(), 0.01f);
        // The height is read from the surface because its laid-out height need not be 1080 pixels.
        // y is scaled by 1080 over that height.
        assertEquals(540f * 1080 / surface.getHeight(), activity.touched.getY(), 0.01f);
    }

    @Test
    public void unsupportedSizeKeepsPreviousBuffer() {
        install(1280, 720);
        // 1000x1000 is not accepted. The forced relayout then shows that the earlier 1280x720
        // buffer survives.
        install(1000, 1000);
        surface.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Rect(0, 0, 1280, 720), surface.getHolder().getSurfaceFrame());
    }
}
