/*
 * Encodes raw YUV 4:2:0 frames, laid out as the full Y plane followed by the U plane and then the
 * V plane, into H.264 and writes them to an MP4 file at the given path. The constructor configures
 * and starts the encoder and opens the muxer. Each call to frame copies one buffer into an encoder
 * input image, queues it with a 30 fps timestamp, and drains whatever output is ready. The muxer
 * track is added and started the first time the encoder reports its output format. Calls go
 * constructor, then frame any number of times, then finish, or close to abandon the file.
 */
package id.tallefen.studio;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;

public final class AndroidAvc implements AutoCloseable {
    private final int width;
    private final int height;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    /**
     * A single BufferInfo reused by every dequeueOutputBuffer call, so it holds the metadata of
     * the buffer currently being handled.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the muxer has a track and has been started; drain, finish and close all check
     * it.
     */
    private int track = -1;
    private long frames;
    /**
     * Set once an end-of-stream output buffer has been handled, which stops every later drain
     * loop.
     */
    private boolean end;
    private boolean closed;

    public AndroidAvc(String path, int width, int height) throws IOException {
        this.width = width;
        this.height = height;

        var format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 9_500_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // If configure, start or the muxer constructor fails, the already-created encoder is
        // released before the error propagates.
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            codec.release();
            throw e;
        }
    }

    public void frame(byte[] data) throws IOException {
        // The size must match planar 4:2:0. At 1280x720 that is 921600 luma bytes plus two
        // 230400-byte chroma planes, 1382400 bytes in all.
        if (data.length != width * height * 3 / 2) throw new IOException("Invalid YUV frame");
        var buffer = nextInput();
        var image = codec.getInputImage(buffer);
        if (image == null) throw new IOException("MediaCodec has no YUV input");
        try {
            var planes = image.getPlanes();
            writePlane(planes[0], data, 0, width, height);
            // Chroma planes are half width and half height. At 1280x720, U starts at offset 921600
            // and V at 1152000 (width*height*5/4).
            writePlane(planes[1], data, width * height, width / 2, height / 2);
            writePlane(planes[2], data, width * height * 5 / 4, width / 2, height / 2);
        } finally {
            image.close();
        }
        // Post-increment stamps this frame with the old count. For example, frame 45 gets
        // 45*1000000/30 = 1500000 microseconds.
        codec.queueInputBuffer(buffer, 0, data.length, frames++ * 1_000_000L / 30L, 0);
        // A zero wait only collects output that is already available, so a frame call never blocks
        // on output.
        drain(0);
    }

    /**
     * Row stride can exceed the plane width, so each row is placed at base plus y times the
     * stride. With a pixel stride of 1, a row is bulk-copied after repositioning. Otherwise each
     * sample goes through an absolute put spaced by the pixel stride, which leaves the buffer
     * position unchanged.
     */
    private static void writePlane(Image.Plane plane, byte[] data, int offset, int width, int height) {
        var buffer = plane.getBuffer();
        int base = buffer.position();
        int row = plane.getRowStride();
        int pixel = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
            int target = base + y * row;
            int source = offset + y * width;
            if (pixel == 1) {
                buffer.position(target);
                buffer.put(data, source, width);
            } else {
                for (int x = 0; x < width; x++) buffer.put(target + x * pixel, data[source + x]);
            }
        }
    }

    /**
     * Makes up to 150 attempts, each waiting 10 ms for an input buffer. Output is drained between
     * attempts so the encoder can free input space.
     */
    private int nextInput() throws IOException {
        for (int i = 0; i < 150; i++) {
            int buffer = codec.dequeueInputBuffer(10_000);
            if (buffer >= 0) return buffer;
            drain(10_000);
        }
        throw new IOException("MediaCodec input timed out");
    }

    /**
     * Loops until the encoder has nothing ready or end of stream is seen. Only the first dequeue
     * waits for the given time; after a buffer is handled the wait drops to 0, so remaining ready
     * buffers are collected without blocking. Other negative status codes are skipped.
     */
    private void drain(long wait) throws IOException {
        while (!end) {
            int buffer = codec.dequeueOutputBuffer(info, wait);
            if (buffer == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (buffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track >= 0) throw new IOException("MediaCodec output format changed twice");
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                continue;
            }
            if (buffer < 0) continue;
            try {
                // Empty buffers and codec-config buffers are not written as samples. The output
                // buffer is always released in the finally block, even when writing throws.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    var output = codec.getOutputBuffer(buffer);
                    if (output == null || track == -1) throw new IOException("MediaCodec output unavailable");
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            } finally {
                codec.releaseOutputBuffer(buffer, false);
            }
            wait = 0;
        }
    }

    /**
     * Queues an empty input flagged end-of-stream, stamped just after the last frame. It then
     * drains up to 400 times with 25 ms waits, and fails if end of stream never arrives or no
     * track was ever started.
     */
    public void finish() throws IOException {
        int buffer = nextInput();
        codec.queueInputBuffer(buffer, 0, 0, frames * 1_000_000L / 30L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        for (int i = 0; !end && i < 400; i++) drain(25_000);
        if (!end || track == -1) throw new IOException("MediaCodec output timed out");
        close();
    }

    @Override
    public void close() {
        // Close is idempotent. The encoder is released first; the muxer is stopped only if it was
        // started, and is released in every case.
        if (closed) return;
        closed = true;
        try {
            codec.release();
        } finally {
            try {
                if (track >= 0) muxer.stop();
            } finally {
                muxer.release();
            }
        }
    }
}
