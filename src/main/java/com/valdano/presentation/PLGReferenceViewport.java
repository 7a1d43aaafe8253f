/*
 * Finds the first SurfaceView under the activity's content view and makes it fill its parent at
 * unit scale with no offset. It pins the surface buffer to one of three fixed sizes, and rescales
 * touches from view space into buffer space before handing them to the activity. install checks
 * the size and moves to the UI thread. bind retries every 100 ms until the surface has a ViewGroup
 * parent, then registers a layout listener and touch mapper once per surface, and apply reruns on
 * every global layout. Static fields hold the weakly held surface, the chosen buffer size and the
 * last logged sizes.
 */
package com.valdano.presentation;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public final class PLGReferenceViewport {
    /**
     * A weak reference, so this static field does not keep the surface alive. bind compares it by
     * identity so listeners are registered only once per surface.
     */
    private static WeakReference<SurfaceView> installed = new WeakReference<>(null);
    /**
     * Defaults until install supplies an accepted size; written and read only on the UI thread.
     */
    private static int bufferWidth = 1920;
    private static int bufferHeight = 1080;
    /**
     * Viewport size last logged by apply; zero forces a log line after a new surface is bound.
     */
    private static int lastWidth;
    private static int lastHeight;
    private static int reportedBufferWidth;
    private static int reportedBufferHeight;

    /**
     * Depth-first, pre-order search: the root is checked first, then the children in order, and
     * the first SurfaceView found wins; null if there is none.
     */
    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                SurfaceView result = find(group.getChildAt(index));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public static void install(Activity activity, int width, int height) {
        if (activity == null) {
            return;
        }
        // Only these three size pairs are accepted; any other pair is ignored, leaving the current
        // buffer size and binding unchanged.
        if (!((width == 1280 && height == 720) || (width == 1600 && height == 900)
                || (width == 1920 && height == 1080))) {
            return;
        }
        // The fields are written and bind runs on the UI thread, the same thread on which layout
        // callbacks invoke apply.
        activity.runOnUiThread(() -> {
            bufferWidth = width;
            bufferHeight = height;
            bind(activity, 0);
        });
    }

    private static void bind(Activity activity, int attempt) {
        View content = activity.findViewById(android.R.id.content);
        SurfaceView surface = content == null ? null : find(content);
        // apply needs the parent's size, so a surface without a ViewGroup parent counts as
        // missing. Retries every 100 ms for 20 further attempts, about two seconds, then logs and
        // stops.
        if (surface == null || !(surface.getParent() instanceof ViewGroup)) {
            if (attempt < 20) {
                activity.getWindow().getDecorView().postDelayed(
                        () -> bind(activity, attempt + 1), 100);
            } else {
                Log.e("PLG_REFERENCE", "Unity surface was not available");
            }
            return;
        }
        ViewGroup parent = (ViewGroup) surface.getParent();
        // Only a newly found surface gets the layout listener and touch mapper; installing again
        // for the same surface just reapplies, possibly with a new buffer size.
        if (installed.get() != surface) {
            installed = new WeakReference<>(surface);
            // Reset so the next apply logs the new surface's sizes.
            lastWidth = lastHeight = 0;
            parent.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> apply(surface, parent));
            surface.setOnTouchListener(new ReferenceTouchMapper(activity));
        }
        // Applied immediately, not only on the next layout pass.
        apply(surface, parent);
    }

    /** Rescales touch coordinates from view space to the fixed surface buffer size. */
    private static final class ReferenceTouchMapper implements View.OnTouchListener {
        private final Activity activity;
        /**
         * Counts DOWN/UP events; the first 12 each get both log lines, because the post-increment
         * leaves reports at 12 after the twelfth, and 12 <= 12 still passes.
         */
        private int reports;
        /**
         * Reused across events and only grown, so a steady pointer count allocates nothing per
         * event; longer arrays are fine because obtain reads only pointerCount entries.
         */
        private MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[0];
        private MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[0];

        ReferenceTouchMapper(Activity activity) {
            this.activity = activity;
        }

        @Override public boolean onTouch(View view, MotionEvent motion) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            // A zero-sized view yields false, so the event is not consumed.
            if (viewWidth <= 0 || viewHeight <= 0) {
                return false;
            }
            int pointerCount = motion.getPointerCount();
            if (properties.length < pointerCount) {
                properties = new MotionEvent.PointerProperties[pointerCount];
                coordinates = new MotionEvent.PointerCoords[pointerCount];
                for (int index = 0; index < pointerCount; index++) {
                    properties[index] = new MotionEvent.PointerProperties();
                    coordinates[index] = new MotionEvent.PointerCoords();
                }
            }

            Rect frame = ((SurfaceView) view).getHolder().getSurfaceFrame();
            // Scale is buffer size over view size. Example: a 1920x1080 buffer in a 2400x1080 view
            // gives scaleX 0.8 and scaleY 1.0, so a touch at x=1200 maps to 960.
            float scaleX = (float) frame.width() / view.getWidth();
            float scaleY = (float) frame.height() / view.getHeight();
            // An empty surface frame gives zero scale; the event is left unconsumed.
            if (scaleX <= 0f || scaleY <= 0f) {
                return false;
            }

            for (int index = 0; index < pointerCount; index++) {
                motion.getPointerProperties(index, properties[index]);
                motion.getPointerCoords(index, coordinates[index]);
                coordinates[index].x *= scaleX;
                coordinates[index].y *= scaleY;
            }

            // A copy of the event with scaled coordinates and precision; the other fields are
            // copied unchanged.
            MotionEvent mapped = MotionEvent.obtain(motion.getDownTime(),
                    motion.getEventTime(), motion.getAction(), pointerCount, properties,
                    coordinates, motion.getMetaState(), motion.getButtonState(),
                    motion.getXPrecision() * scaleX, motion.getYPrecision() * scaleY,
                    motion.getDeviceId(), motion.getEdgeFlags(), motion.getSource(),
                    motion.getFlags());
            try {
                int action = motion.getActionMasked();
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && reports++ < 12) {
                    Log.i("PLG_TOUCH", "phase=" + action + " reference=" + mapped.getX() + "," + mapped.getY() + " raw=" + mapped.getRawX() + "," + mapped.getRawY());
                }
                // The mapped event goes to the activity rather than the view. true is returned
                // whatever handled is, so the view always consumes the original.
                boolean handled = activity.onTouchEvent(mapped);
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && reports <= 12) {
                    Log.i("PLG_TOUCH", "phase=" + action + " forwarded=" + handled);
                }
            } finally {
                // Recycled in finally, so the obtained event goes back to the pool even if
                // onTouchEvent throws.
                mapped.recycle();
            }
            return true;
        }
    }

    private static void apply(SurfaceView surface, ViewGroup parent) {
        int width = parent.getWidth();
        int height = parent.getHeight();
        // Acts only once the parent has a size and is landscape or square.
        if (width <= 0 || height <= 0 || width < height) {
            return;
        }

        ViewGroup.LayoutParams layout = surface.getLayoutParams();
        // Layout params are rewritten only when they differ, because setLayoutParams requests a
        // new layout that would fire the global layout listener again.
        if (layout.width != ViewGroup.LayoutParams.MATCH_PARENT
                || layout.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (layout instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameLayout = (FrameLayout.LayoutParams) layout;
                frameLayout.gravity = Gravity.TOP | Gravity.LEFT;
                frameLayout.setMargins(0, 0, 0, 0);
            }
            surface.setLayoutParams(layout);
        }

        // Any scale or translation is reset about the top-left corner so the view exactly covers
        // its parent. Each property is set only when it differs from its target.
        surface.setPivotX(0f);
        surface.setPivotY(0f);
        if (Math.abs(surface.getScaleX() - 1f) > 0.0001f) surface.setScaleX(1f);
        if (Math.abs(surface.getScaleY() - 1f) > 0.0001f) surface.setScaleY(1f);
        if (surface.getTranslationX() != 0f) surface.setTranslationX(0f);
        if (surface.getTranslationY() != 0f) surface.setTranslationY(0f);

        Rect frame = surface.getHolder().getSurfaceFrame();
        // Fixes the buffer size only when the frame differs. The buffer is then shown stretched
        // over the view, which is the ratio the touch mapper inverts.
        if (frame.width() != bufferWidth || frame.height() != bufferHeight) {
            surface.getHolder().setFixedSize(bufferWidth, bufferHeight);
        }

        // Logs only when the viewport or the buffer size differs from what was last logged.
        if (width != lastWidth || height != lastHeight
                || bufferWidth != reportedBufferWidth || bufferHeight != reportedBufferHeight) {
            lastWidth = width;
            lastHeight = height;
            reportedBufferWidth = bufferWidth;
            reportedBufferHeight = bufferHeight;
            Log.i("PLG_REFERENCE", "viewport=" + width + "x" + height
                    + " reference=" + bufferWidth + "x" + bufferHeight
                    + " presentation=FULL_VIEW");
        }
    }

}
