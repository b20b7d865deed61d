/*
 * Stand-in for the device's H.264 encoder under Robolectric: Robolectric's MediaCodec shadow with a
 * codec that encodes each planar I420 input with jcodec's H264Encoder, and the input Image whose
 * Y, U and V planes AndroidAvc fills. Registered in robolectric.properties.
 */
package id.tallefen.studio.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class AvcEncoderShadow extends ShadowMediaCodec {
    /** Input buffers hold one 1920x1088 I420 frame; output has room for twice that. */
    private static final int LIMIT = 1920 * 1088 * 3 / 2;
    private int width;
    private int height;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        var h264 = H264Encoder.createH264Encoder();
        synchronized (AvcEncoderShadow.class) {
            addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(LIMIT, 2 * LIMIT, new CodecConfig.Codec() {
                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                }

                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    if (!in.hasRemaining()) return;
                    var picture = Picture.create(width, height, ColorSpace.YUV420J);
                    for (byte[] plane : picture.getData()) {
                        in.get(plane);
                        for (int i = 0; i < plane.length; i++) plane[i] -= 128;
                    }
                    out.put(h264.encodeFrame(picture, out.duplicate()).getData());
                }
            }));
            super.__constructor__(name, nameIsType, encoder);
        }
    }

    /**
     * Each plane here is tightly packed, with pixel stride 1 and a row stride equal to the plane's
     * width. A device encoder's YUV_420_888 image may interleave U and V with pixel stride 2 or
     * pad its rows.
     */
    @Implementation
    protected Image getImage(boolean input, int index) {
        var buffer = getBuffer(input, index);
        int luma = width * height;
        var planes = new Image.Plane[] {
            plane(buffer, 0, luma, width), plane(buffer, luma, luma / 4, width / 2), plane(buffer, luma * 5 / 4, luma / 4, width / 2)
        };
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int length, int stride) {
        var slice = buffer.duplicate().position(offset).limit(offset + length).slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return stride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return slice; }
        };
    }
}
