package cn.draridex.videolink.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's hardware codecs (a shadow, not the app's code). An encoder's input
 * Surface takes one frame per eglSwapBuffers or camera capture and turns it into one access unit
 * of the configured bitrate's share, a keyframe once per I-frame interval and on request. A
 * decoder passes frames through and reports each one rendered to its OnFrameRenderedListener.
 */
@Implements(MediaCodec.class)
public class PhoneMediaCodec extends ShadowMediaCodec {
    private static final int EVENT_FRAME_RENDERED = 3;
    private static final Map<Surface, PhoneMediaCodec> INPUTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The encoder passes each access unit through; its output format gets SPS and PPS. */
    static final CodecConfig.Codec ENCODER = new CodecConfig.Codec() {
        @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
        @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f}));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        }
    };

    @RealObject private MediaCodec codec;
    private boolean syncRequested;
    private long frames;

    @Implementation protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        INPUTS.put(surface, this);
        return surface;
    }

    @Implementation protected void setParameters(Bundle parameters) {
        if (parameters != null && parameters.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            synchronized (this) { syncRequested = true; }
        }
    }

    /**
     * The frame counts as shown at the moment the release returns, after the time the app asked
     * for.
     */
    @Implementation @Override protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        long pts = infos[index].presentationTimeUs;
        super.releaseOutputBuffer(index, renderTimestampNs);
        Map<String, Object> shown = new HashMap<>();
        shown.put("0-media-time-us", pts);
        shown.put("0-system-nano", System.nanoTime());
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
                ClassParameter.from(int.class, EVENT_FRAME_RENDERED), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, shown));
    }

    /**
     * One frame drawn or captured into a Surface. Surfaces that belong to no encoder, and frames
     * that find the encoder full or released, are dropped as a real input surface drops them.
     */
    public static void submit(Surface surface, long presentationUs) {
        PhoneMediaCodec encoder = INPUTS.get(surface);
        if (encoder != null) encoder.frame(presentationUs);
    }

    private synchronized void frame(long presentationUs) {
        try {
            MediaFormat format = getInputFormat();
            int rate = format.getInteger(MediaFormat.KEY_FRAME_RATE, 60);
            int size = format.getInteger(MediaFormat.KEY_BIT_RATE, 800_000) / 8 / rate;
            int interval = Math.max(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) * rate);
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) return;
            boolean key = frames++ % interval == 0 || syncRequested;
            if (key) syncRequested = false;
            ByteBuffer input = codec.getInputBuffer(index);
            input.put(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)});
            for (int i = 5; i < size; i++) input.put((byte) (frames + i));
            codec.queueInputBuffer(index, 0, size, presentationUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        } catch (IllegalStateException released) {
            INPUTS.values().remove(this);
        }
    }
}
