/*
 * Drives a whole avatar photo pick under Robolectric. Unity's activity calls open, the picker
 * activity is built from the intent that open started, and a faked system photo-picker answer is
 * fed back. The Base64 result is then polled through takeResult as Unity would poll it. The tests
 * fix three rules: only one pick may be outstanding, a large JPEG comes back scaled and within the
 * byte limit, and cancelled or unknown requests read as CANCELLED.
 */
package com.valdano.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Native graphics mode makes Bitmap setPixel, compress and decode do real image work, and the
 * byte-size and dimension checks depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PLGAvatarPhotoPickerActivityTest {
    private Activity unity;

    @Before
    public void startUnity() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Opens a pick as Unity does and starts the picker activity from the intent that open() launched. */
    private ShadowActivity open(String requestId, int maxBytes) {
        // open returns true when it starts a pick, so the test fails at once if a pick is refused.
        assertTrue(PLGAvatarPhotoPickerActivity.open(unity, requestId, maxBytes));
        Intent started = shadowOf(unity).getNextStartedActivity();
        return shadowOf(Robolectric.buildActivity(PLGAvatarPhotoPickerActivity.class, started).setup().get());
    }

    /** The system picker answers the picker activity's request. */
    private static void answer(ShadowActivity picker, int resultCode, Intent data) {
        // The picker activity must have asked for ACTION_PICK_IMAGES for a result. That same
        // request is replayed with the given result code and data.
        Intent request = picker.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        picker.receiveResult(request, resultCode, data);
    }

    /**
     * Tries up to 1000 times, idling the main looper and sleeping 10 ms between tries, which gives
     * about ten seconds to work that finishes on another thread. A null from takeResult means the
     * pick is still pending.
     */
    private static String poll(String requestId) throws InterruptedException {
        for (int attempt = 0; attempt < 1000; attempt++) {
            String result = PLGAvatarPhotoPickerActivity.takeResult(requestId);
            if (result != null) {
                return result;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("pick still pending");
        return null;
    }

    @Test
    public void largePhotoComesBackScaledWithinMaxBytes() throws IOException, InterruptedException {
        // A 2000x1500 gradient gives the JPEG real detail, so the 60,000-byte limit has something
        // to squeeze.
        Bitmap photo = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 1500; y++) {
            for (int x = 0; x < 2000; x++) {
                photo.setPixel(x, y, Color.rgb(x * 255 / 2000, y * 255 / 1500, 128));
            }
        }
        File file = new File(unity.getCacheDir(), "photo.jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, output);
        }

        ShadowActivity picker = open("avatar-1", 60_000);
        // A second open while avatar-1 is still pending returns false, because only one pick may
        // run at a time.
        assertFalse(PLGAvatarPhotoPickerActivity.open(unity, "avatar-2", 60_000));
        answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        byte[] bytes = Base64.decode(poll("avatar-1"), Base64.NO_WRAP);
        assertTrue(bytes.length <= 60_000);
        Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The 2000x1500 photo comes back as 512x384: the width is 512 and the 4:3 shape is kept.
        assertEquals(512, avatar.getWidth());
        assertEquals(384, avatar.getHeight());
        // A result is handed out only once. After it has been taken, the same request id reads as
        // CANCELLED.
        assertEquals("CANCELLED", PLGAvatarPhotoPickerActivity.takeResult("avatar-1"));
    }

    @Test
    public void cancelledPickAndUnknownRequestGiveCancelled() throws InterruptedException {
        ShadowActivity picker = open("avatar-3", 60_000);
        // A null result means still pending, which is distinct from CANCELLED.
        assertEquals(null, PLGAvatarPhotoPickerActivity.takeResult("avatar-3"));
        answer(picker, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", poll("avatar-3"));
        // An id that was never opened gives CANCELLED rather than null, so a poller never waits
        // forever on it.
        assertEquals("CANCELLED", PLGAvatarPhotoPickerActivity.takeResult("never-opened"));
    }
}
