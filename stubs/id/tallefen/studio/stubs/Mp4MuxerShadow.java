/*
 * Stand-in for the device's MP4 muxer under Robolectric: MediaMuxer handing the H.264 samples to
 * jcodec's MP4Muxer, which writes a playable MP4. Registered in robolectric.properties.
 */
package id.tallefen.studio.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class Mp4MuxerShadow {
    private String path;
    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private MuxerTrack track;
    private int rate;
    private int frames;

    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        try {
            channel = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        rate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        var size = new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
        // Each call reopens the file and returns index 0, so only one video track works.
        // MediaMuxer adds tracks and gives each its own index.
        return 0;
    }

    @Implementation
    protected void start() {}

    @Implementation
    protected void writeSampleData(int index, ByteBuffer data, MediaCodec.BufferInfo info) {
        var sample = ByteBuffer.allocate(data.remaining()).put(data.duplicate()).flip();
        try {
            track.addFrame(Packet.createPacket(sample, Math.round(info.presentationTimeUs * rate / 1e6), rate, 1,
                frames++, Packet.FrameType.UNKNOWN, null));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void stop() {
        try {
            muxer.finish();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
        if (channel != null) NIOUtils.closeQuietly(channel);
    }
}
