/*
 * Stand-in for Unity's player, which is not served: only what this project's plugins call. It
 * holds the activity Unity runs in, logs each UnitySendMessage where a caller can read it, and is
 * the view that shows the game's SurfaceView. It renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        addView(new GameSurface(activity));
    }

    /** Unity would call method on the named game object; here the message goes to the log. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }

    /** The game's surface: as a renderer does, its buffer takes the size given to setFixedSize. */
    private static final class GameSurface extends SurfaceView {
        private final Rect frame = new Rect();
        private final SurfaceHolder holder;

        GameSurface(Activity activity) {
            super(activity);
            SurfaceHolder view = super.getHolder();
            holder = new SurfaceHolder() {
                @Override public void setFixedSize(int width, int height) {
                    frame.set(0, 0, width, height);
                    view.setFixedSize(width, height);
                }
                @Override public Rect getSurfaceFrame() { return new Rect(frame); }
                @Override public void addCallback(Callback callback) { view.addCallback(callback); }
                @Override public void removeCallback(Callback callback) { view.removeCallback(callback); }
                @Override public boolean isCreating() { return view.isCreating(); }
                @Override public void setType(int type) { view.setType(type); }
                // The reported frame stays at the last fixed size here. On Android, the surface
                // then follows the view's size.
                @Override public void setSizeFromLayout() { view.setSizeFromLayout(); }
                @Override public void setFormat(int format) { view.setFormat(format); }
                @Override public void setKeepScreenOn(boolean screenOn) { view.setKeepScreenOn(screenOn); }
                @Override public Canvas lockCanvas() { return view.lockCanvas(); }
                @Override public Canvas lockCanvas(Rect dirty) { return view.lockCanvas(dirty); }
                @Override public void unlockCanvasAndPost(Canvas canvas) { view.unlockCanvasAndPost(canvas); }
                @Override public Surface getSurface() { return view.getSurface(); }
            };
        }

        @Override public SurfaceHolder getHolder() {
            return holder;
        }
    }
}
