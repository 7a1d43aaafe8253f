/*
 * Stand-in for the device's video encoder input: a Robolectric shadow of MediaCodec that hands out
 * the input Image as three YUV 4:2:0 planes (Y, then U, then V, each planar) over the codec's own
 * input buffer. Robolectric's MediaCodec gives no input Image. Register the encoder with install().
 */
package com.valdano.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class YuvInputMediaCodec extends ShadowMediaCodec {

    /** Registers an AVC encoder that passes each queued frame on as its encoded sample. */
    public static void install(int bufferSize) {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        if (!input) {
            return null;
        }
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        ByteBuffer buffer = getBuffer(true, index);
        // Planes here are tightly packed, with row stride equal to width and pixel stride 1; a
        // real encoder's input Image may pad rows or interleave U and V with pixel stride 2, so
        // code under test should honour the reported strides.
        Image.Plane[] planes = {
                plane(buffer, 0, width * height, width),
                plane(buffer, width * height, width * height / 4, width / 2),
                plane(buffer, width * height * 5 / 4, width * height / 4, width / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
        ByteBuffer slice = buffer.duplicate();
        slice.position(offset).limit(offset + size);
        ByteBuffer bytes = slice.slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return bytes; }
        };
    }
}
