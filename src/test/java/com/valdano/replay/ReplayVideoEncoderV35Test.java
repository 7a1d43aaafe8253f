/*
 * Checks the replay encoder against the YuvInputMediaCodec shadow. The saved bytes equal two raw
 * YUV frames, so the converted pixels can be read straight from the output. Two 16x8 bottom-up
 * RGBA frames are added. finish then saves the video through the content resolver under
 * Movies/POOL LIVE GLOBAL and deletes the temporary file. A frame of the wrong byte length is
 * refused.
 */
package com.valdano.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayerActivity;
import com.valdano.stubs.YuvInputMediaCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = YuvInputMediaCodec.class)
public class ReplayVideoEncoderV35Test {
    private static final int WIDTH = 16;
    private static final int HEIGHT = 8;
    /**
     * One YUV 4:2:0 frame is a full luma plane plus two quarter-size chroma planes: 16*8*3/2 = 192
     * bytes.
     */
    private static final int FRAME = WIDTH * HEIGHT * 3 / 2;

    private Activity activity;

    @Before
    public void startUnity() {
        YuvInputMediaCodec.install(4096);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** A bottom-up RGBA frame of one colour whose first source row (the bottom one) is black. */
    private static byte[] frame(int red, int green, int blue) {
        byte[] rgba = new byte[WIDTH * HEIGHT * 4];
        // Starting at pixel WIDTH leaves the first 16 pixels all zero, so that row is black.
        for (int pixel = WIDTH; pixel < WIDTH * HEIGHT; pixel++) {
            rgba[pixel * 4] = (byte) red;
            rgba[pixel * 4 + 1] = (byte) green;
            rgba[pixel * 4 + 2] = (byte) blue;
            rgba[pixel * 4 + 3] = (byte) 255;
        }
        return rgba;
    }

    @Test
    public void framesAreEncodedAndSavedUnderMovies() throws IOException {
        File temporary = new File(activity.getCacheDir(), "replay-1.mp4");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The saved video is expected at MediaStore id 1, and the stream registered for that URI
        // captures what the encoder writes.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), saved);

        ReplayVideoEncoderV35 encoder = new ReplayVideoEncoderV35(activity, temporary.getPath(), WIDTH, HEIGHT, 30);
        encoder.addFrame(frame(255, 255, 255));
        encoder.addFrame(frame(255, 0, 0));
        // finish returns the saved video's relative path, which keeps the temporary file's name.
        assertEquals("Movies/POOL LIVE GLOBAL/replay-1.mp4", encoder.finish());
        assertFalse(temporary.exists());

        byte[] video = saved.toByteArray();
        // Each frame adds exactly 192 bytes.
        assertEquals(2 * FRAME, video.length);
        // Output rows run top-down: the black bottom source row comes out last, luma 16.
        byte[] white = Arrays.copyOfRange(video, 0, WIDTH * (HEIGHT - 1));
        byte[] expected = new byte[white.length];
        Arrays.fill(expected, (byte) 235);
        assertEquals(Arrays.toString(expected), Arrays.toString(white));
        // Index 127 is the last luma byte of the first frame.
        assertEquals(16, video[WIDTH * HEIGHT - 1]);
        // Red: luma 82, and V (Cr) 240 on the second frame.
        assertEquals(82, video[FRAME] & 0xFF);
        // FRAME + 160 is where the second frame's V plane starts: Y takes 128 bytes and U takes
        // 32, so V begins at 128*5/4 = 160.
        assertEquals(240, video[FRAME + WIDTH * HEIGHT * 5 / 4] & 0xFF);
    }

    @Test
    public void frameOfWrongSizeIsRefused() throws IOException {
        ReplayVideoEncoderV35 encoder = new ReplayVideoEncoderV35(
                activity, new File(activity.getCacheDir(), "replay-2.mp4").getPath(), WIDTH, HEIGHT, 30);
        // 16*8*3 = 384 bytes is RGB-sized, not the 512 RGBA bytes expected, so addFrame throws
        // IOException.
        assertThrows(IOException.class, () -> encoder.addFrame(new byte[WIDTH * HEIGHT * 3]));
        // close releases the encoder on a path where finish is never reached.
        encoder.close();
    }
}
