/*
 * Encodes a sequence of RGBA frames as H.264 into an MP4 file, then copies the finished file into
 * shared video storage. The constructor configures an AVC encoder for flexible YUV 4:2:0 input,
 * opens the muxer on path and starts the codec. addFrame converts each frame into the codec's
 * input image, queues it with a timestamp derived from frame count and fps, and drains any ready
 * output. finish queues end-of-stream, drains until the end flag, stops the muxer and publishes
 * the file, deleting the source. The track is added only when the codec reports its output format;
 * close releases whatever remains.
 */
package com.valdano.replay;

import android.content.ContentValues;
import android.content.Context;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ReplayVideoEncoderV35 {
    private final Context context;
    private final String path;
    private final int width;
    private final int height;
    private final int fps;
    /**
     * Reused by every dequeueOutputBuffer call; holds offset, size, flags and time of the buffer
     * being written.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * -1 until the format-changed event adds the single track.
     */
    private int track = -1;
    private boolean muxing;
    private int frameCount;
    private int sampleCount;
    /**
     * Set only when the codec emits the end-of-stream flag; finish requires it.
     */
    private boolean eos;

    public ReplayVideoEncoderV35(Context context, String path, int width, int height, int fps) throws IOException {
        this.context = context.getApplicationContext();
        this.path = path;
        this.width = width;
        this.height = height;
        this.fps = fps;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // 4 Mbit/s, with a key frame every second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec.start();
        } catch (IOException | RuntimeException exception) {
            close();
            new File(path).delete();
            throw exception;
        }
    }

    /**
     * Polls 10 ms at a time for up to 5 s, draining output between polls so a codec with full
     * output buffers can free input buffers; throws on timeout.
     */
    private int input() throws IOException {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < deadline) {
            int index = codec.dequeueInputBuffer(10_000L);
            if (index >= 0) return index;
            drain(false);
        }
        throw new IOException("Video encoder input timeout");
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Reads one RGBA channel; source rows are stored bottom-up. */
    private int channel(byte[] rgba, int x, int y, int offset) {
        // y counts rows top-down and is flipped to the stored row: with height 720, y=0 reads
        // source row 719. Offset 0, 1 or 2 selects red, green or blue.
        int sourceY = height - 1 - y;
        return rgba[(sourceY * width + x) * 4 + offset] & 0xFF;
    }

    public void addFrame(byte[] rgba) throws IOException {
        // Exactly four bytes per pixel are required; for example, 1280x720 needs 3,686,400 bytes.
        if (rgba.length != width * height * 4) throw new IOException("Unexpected video image size");
        int index = input();
        Image image = codec.getInputImage(index);
        // Three separate planes are required. Writes are absolute from each plane's starting
        // position using its row and pixel strides, so both planar and interleaved chroma layouts
        // are filled correctly.
        if (image == null || image.getPlanes().length != 3) throw new IOException("YUV input images unavailable");
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yBase = yBuffer.position();
        int uBase = uBuffer.position();
        int vBase = vBuffer.position();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int red = channel(rgba, x, y, 0);
                int green = channel(rgba, x, y, 1);
                int blue = channel(rgba, x, y, 2);
                // Fixed-point conversion with coefficients scaled by 256, +128 to round before the
                // shift, and a luma offset of 16. White: 220*255+128 = 56228, >>8 = 219, +16 =
                // 235.
                int luma = clamp(((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16);
                yBuffer.put(yBase + y * planes[0].getRowStride() + x * planes[0].getPixelStride(), (byte) luma);
                // Chroma is subsampled 2x2: at each even x and y the four pixels of the block are
                // averaged, and one U and one V sample go to (x/2, y/2).
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int redSum = 0;
                    int greenSum = 0;
                    int blueSum = 0;
                    for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
                        redSum += channel(rgba, x + dx, y + dy, 0);
                        greenSum += channel(rgba, x + dx, y + dy, 1);
                        blueSum += channel(rgba, x + dx, y + dy, 2);
                    }
                    red = redSum / 4;
                    green = greenSum / 4;
                    blue = blueSum / 4;
                    // Same fixed-point form with an offset of 128. Each row of coefficients sums
                    // to zero, so any gray (R=G=B) gives U=V=128.
                    int u = clamp(((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128);
                    int v = clamp(((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128);
                    uBuffer.put(uBase + (y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride(), (byte) u);
                    vBuffer.put(vBase + (y / 2) * planes[2].getRowStride() + (x / 2) * planes[2].getPixelStride(), (byte) v);
                }
            }
        }
        // The timestamp is in microseconds: at 30 fps, frame 3 gets 3*1000000/30 = 100000. The
        // size given is the nominal 4:2:0 size, width*height*3/2.
        codec.queueInputBuffer(index, 0, width * height * 3 / 2, frameCount * 1_000_000L / fps, 0);
        frameCount++;
        // A non-blocking drain after each frame, so encoded output is muxed as it appears.
        drain(false);
    }

    /**
     * With endOfStream false, returns at the first empty poll. With true, polls 10 ms at a time
     * until the end flag arrives or 10 s pass.
     */
    private void drain(boolean endOfStream) throws IOException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            int output = codec.dequeueOutputBuffer(info, endOfStream ? 10_000L : 0L);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
                if (System.nanoTime() > deadline) throw new IOException("Video encoder output timeout");
                continue;
            }
            // Adds the only track and starts the muxer; a second change is rejected because tracks
            // cannot be added after start.
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxing) throw new IOException("Video format changed twice");
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxing = true;
                continue;
            }
            // Other negative status codes are ignored and polling continues.
            if (output < 0) continue;
            try {
                // Codec config buffers are not written as samples; the muxer gets that data
                // through the format passed to addTrack.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0) {
                    if (!muxing) throw new IOException("Missing video track");
                    // Position and limit confine the buffer to this sample before it is written.
                    ByteBuffer buffer = codec.getOutputBuffer(output);
                    if (buffer == null) throw new IOException("Missing encoded video frame");
                    ((Buffer) buffer).position(info.offset);
                    ((Buffer) buffer).limit(info.offset + info.size);
                    muxer.writeSampleData(track, buffer, info);
                    sampleCount++;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    eos = true;
                    return;
                }
            } finally {
                // Released in finally, including after a throw or the end-of-stream return.
                codec.releaseOutputBuffer(output, false);
            }
        }
    }

    public String finish() throws IOException {
        int index = input();
        // An empty buffer carrying the end flag, stamped just after the last frame.
        codec.queueInputBuffer(index, 0, 0, frameCount * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        // Fails when no end flag arrived or no samples were written; close is then left to release
        // the resources.
        if (!eos || sampleCount == 0) throw new IOException("Empty or incomplete video");
        // The field is cleared before stop, so a later close neither stops nor releases this muxer
        // again, even if stop throws.
        MediaMuxer activeMuxer = muxer;
        muxer = null;
        muxing = false;
        try {
            activeMuxer.stop();
        } finally {
            activeMuxer.release();
        }
        close();

        File source = new File(path);
        // From API level Q, inserts a pending MediaStore row under a Movies subfolder, copies the
        // file and clears the pending flag. On any failure the row is deleted. A relative display
        // path is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/POOL LIVE GLOBAL");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Could not create saved video");
            try {
                try (OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                    if (output == null) throw new IOException("Could not open saved video");
                    copy(source, output);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
            } catch (IOException | RuntimeException exception) {
                context.getContentResolver().delete(uri, null, null);
                throw exception;
            }
            // The source is deleted only after a successful copy.
            source.delete();
            return "Movies/POOL LIVE GLOBAL/" + source.getName();
        }

        // Before Q, copies into the app's external Movies directory and asks the media scanner to
        // index the copy, with no callback.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (directory == null) throw new IOException("Device storage unavailable");
        File destination = new File(directory, source.getName());
        try (OutputStream output = new FileOutputStream(destination)) {
            copy(source, output);
        }
        MediaScannerConnection.scanFile(context, new String[] { destination.getAbsolutePath() },
                new String[] { "video/mp4" }, null);
        source.delete();
        return destination.getAbsolutePath();
    }

    private static void copy(File source, OutputStream output) throws IOException {
        try (FileInputStream input = new FileInputStream(source)) {
            // Copies in 64 KiB chunks.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
    }

    /**
     * Safe to call repeatedly, because each field is nulled after release. Stop errors are
     * swallowed so release still runs, and the muxer is stopped only if it was started.
     */
    public void close() {
        if (codec != null) {
            try { codec.stop(); } catch (RuntimeException ignored) { }
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            try { if (muxing) muxer.stop(); } catch (RuntimeException ignored) { }
            finally {
                muxer.release();
                muxer = null;
                muxing = false;
            }
        }
    }
}
