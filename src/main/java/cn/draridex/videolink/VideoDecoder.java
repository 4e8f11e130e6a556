/*
 * Wraps a MediaCodec H.264 decoder that renders to a Surface and is fed through accept() from
 * network or encoder threads. accept() keeps a small queue under the object lock and requires
 * consecutive frame ids. After any gap, overflow or stale frame it drops frames until a keyframe
 * and asks for one through the callback. A worker thread moves queued frames into codec input
 * buffers with synthetic presentation times, then drains output and releases it for immediate
 * rendering. A render callback on a separate HandlerThread maps each presentation time back to its
 * frame and computes latencies, converting remote timestamps through the optional clock sync.
 */
package cn.draridex.videolink;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import cn.draridex.videolink.core.ClockSync;
import cn.draridex.videolink.core.Frame;
import cn.draridex.videolink.core.Wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * H.264 解码器：帧积压或过期时丢弃而不增加延迟；参考链断裂后等待新的关键帧。
 */
public final class VideoDecoder implements AutoCloseable {
    private final Stats stats;
    private final ClockSync clock;
    private final Runnable keyframe;
    private final Consumer<Exception> error;
    private final int maxQueuedFrames;
    /**
     * Guarded by this object's lock and shared between accept() callers and the worker.
     */
    private final ArrayDeque<Frame> queue = new ArrayDeque<>();
    /**
     * Maps synthetic presentation times to frames. The worker writes it and the render callback
     * thread removes from it, hence a concurrent map.
     */
    private final ConcurrentHashMap<Long, Frame> rendering = new ConcurrentHashMap<>();
    /**
     * A HandlerThread can only be started once, so it is started at most once in the constructor.
     */
    private final HandlerThread callbacks = new HandlerThread("render-timestamps");

    private MediaCodec codec;
    private Thread worker;
    private volatile boolean running;
    /**
     * Starts true so decoding begins at a keyframe.
     */
    private boolean waitKey = true;
    /**
     * Set by resetPeer() and consumed by the worker, so the flush runs on the thread that drives
     * the codec.
     */
    private volatile boolean reset;
    /**
     * -1 means no frame has been seen yet, and the gap check is skipped for the first frame.
     */
    private int lastFrame = -1;
    private long presentationCounter;

    public VideoDecoder(Surface surface, Stats stats, ClockSync clock, boolean software,
                        Runnable keyframe, Consumer<Exception> error) throws Exception {
        this(surface, stats, clock, software, keyframe, error, 3);
    }

    public VideoDecoder(Surface surface, Stats stats, ClockSync clock, boolean software,
                        Runnable keyframe, Consumer<Exception> error,
                        int maxQueuedFrames) throws Exception {
        this.stats = stats;
        this.clock = clock;
        this.keyframe = keyframe;
        this.error = error;
        this.maxQueuedFrames = maxQueuedFrames;
        Exception last = null;
        // Each candidate is tried first with latency hints, then with a plain format; the first
        // combination that configures and starts wins.
        for (MediaCodecInfo info : CodecSupport.candidates(false, software)) {
            for (boolean configureHints : new boolean[]{true, false}) {
                try {
                    codec = MediaCodec.createByCodecName(info.getName());
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Wire.MAX_FRAME);
                    // The low-latency key is only set when the platform is API 30 or later and the
                    // codec declares FEATURE_LowLatency.
                    boolean lowLatency = Build.VERSION.SDK_INT >= 30
                            && info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                            .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                    if (configureHints) {
                        if (lowLatency) {
                            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                        }
                        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                        format.setInteger(MediaFormat.KEY_OPERATING_RATE, 60);
                    }
                    codec.configure(format, surface, null, 0);
                    // The callback thread is started only after configure succeeds, so a configure
                    // failure can still move on to the next attempt.
                    callbacks.start();
                    codec.setOnFrameRenderedListener(
                            (decoder, presentationUs, nanoTime) -> onRendered(presentationUs, nanoTime),
                            new Handler(callbacks.getLooper()));
                    codec.start();
                    stats.decoder = info.getName();
                    stats.hardwareDecoder = CodecSupport.hardware(info);
                    stats.lowLatencyDecoder = lowLatency && configureHints;
                    stats.log("解码器 " + info.getName() + "；声明低延迟支持="
                            + lowLatency + "；启用=" + (lowLatency && configureHints));
                    running = true;
                    worker = new Thread(this::decodeLoop, "h264-decoder");
                    worker.start();
                    return;
                } catch (Exception e) {
                    last = e;
                    if (codec != null) {
                        try {
                            codec.release();
                        } catch (Exception ignored) {
                        }
                        codec = null;
                    }
                    if (callbacks.isAlive()) {
                        // 回调线程启动后无法再次启动，因此停止它并直接抛出。
                        callbacks.quitSafely();
                        throw e;
                    }
                }
            }
        }
        // Reached only when every attempt failed before the callback thread started; the last
        // exception is kept as the cause, and it is null if there were no candidates.
        throw new IllegalStateException("设备没有可用的 720p60 H.264 "
                + (software ? "" : "硬件") + "解码器", last);
    }

    public synchronized void accept(Frame frame) {
        if (!running) {
            return;
        }
        // Duplicates and out-of-order ids are counted as late and discarded.
        if (frame.id <= lastFrame) {
            synchronized (stats) {
                stats.lateFrames++;
            }
            return;
        }
        // Example: lastFrame 10 and frame 13 give frameGaps += 2. The queued frames are also
        // counted as drops, and frame 13 is kept only if it is a keyframe.
        if (lastFrame >= 0 && frame.id != lastFrame + 1) {
            // 帧号不连续：清空队列并等待关键帧，不把缺少参考帧的数据送入解码器。
            synchronized (stats) {
                stats.frameGaps += frame.id - lastFrame - 1;
                stats.queueDrops += queue.size();
            }
            waitKey = true;
            queue.clear();
            keyframe.run();
        }
        // Updated even when the frame is then dropped, so the following frames are compared
        // against it and are not counted as a second gap.
        lastFrame = frame.id;
        if (waitKey && !frame.key()) {
            synchronized (stats) {
                stats.queueDrops++;
            }
            // 等待关键帧期间丢弃非关键帧，并继续请求关键帧。
            keyframe.run();
            return;
        }
        // With the default limit of 3, a fourth frame drops the whole backlog; the incoming frame
        // survives the check below only if it is a keyframe.
        if (queue.size() >= maxQueuedFrames) {
            synchronized (stats) {
                stats.queueDrops += queue.size();
            }
            queue.clear();
            waitKey = true;
            keyframe.run();
        }
        if (waitKey && !frame.key()) {
            synchronized (stats) {
                stats.queueDrops++;
            }
            return;
        }
        if (frame.key()) {
            waitKey = false;
        }
        queue.addLast(frame);
    }

    public synchronized void resetPeer() {
        // 对端重启：清空状态，由解码线程刷新解码器，并等待新的关键帧。
        queue.clear();
        // With -1, the next id of any value is accepted rather than counted late.
        lastFrame = -1;
        waitKey = true;
        reset = true;
        keyframe.run();
    }

    /**
     * The worker peeks without removing, so the frame stays visible to accept() while the worker
     * waits for an input buffer.
     */
    private synchronized Frame peek() {
        return queue.peekFirst();
    }

    /**
     * Returns false if accept() cleared the queue after the peek.
     */
    private synchronized boolean remove(Frame frame) {
        return queue.removeFirstOccurrence(frame);
    }

    private void decodeLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                // Flushed frames will never render, so their pending entries are discarded.
                if (reset) {
                    codec.flush();
                    rendering.clear();
                    reset = false;
                }
                Frame frame = peek();
                if (frame != null) {
                    // A frame received more than 80 ms ago discards the entire queue but adds only
                    // one to queueDrops.
                    if (System.nanoTime() - frame.receivedNs > 80_000_000L) {
                        synchronized (this) {
                            queue.clear();
                            waitKey = true;
                        }
                        synchronized (stats) {
                            stats.queueDrops++;
                        }
                        keyframe.run();
                    } else {
                        // Waits at most 1 ms for an input buffer.
                        int input = codec.dequeueInputBuffer(1000);
                        if (input >= 0) {
                            if (remove(frame)) {
                                ByteBuffer target = codec.getInputBuffer(input);
                                if (target == null || target.capacity() < frame.data.length) {
                                    throw new IllegalStateException("解码输入缓冲区不足");
                                }
                                ((Buffer) target).clear();
                                target.put(frame.data);
                                frame.queuedNs = System.nanoTime();
                                // Synthetic times spaced 16,667 µs apart, for example 16,667 then
                                // 33,334. The counter is never reset, so keys stay unique across
                                // flushes.
                                long pts = ++presentationCounter * 16_667;
                                rendering.put(pts, frame);
                                codec.queueInputBuffer(input, 0, frame.data.length, pts, 0);
                            } else {
                                // The queue was cleared meanwhile; the dequeued input buffer is
                                // still handed back to the codec, empty.
                                codec.queueInputBuffer(input, 0, 0, 0, 0);
                            }
                        }
                    }
                }

                // Waits at most 2 ms for output.
                int output = codec.dequeueOutputBuffer(info, 2000);
                if (output >= 0) {
                    Frame rendered = rendering.get(info.presentationTimeUs);
                    if (rendered != null) {
                        rendered.decodedNs = System.nanoTime();
                    }
                    // Counted as decoded even when no pending entry matches, for example after
                    // pruning.
                    stats.decoded();
                    long releaseTime = System.nanoTime();
                    if (rendered != null) {
                        rendered.releasedNs = releaseTime;
                    }
                    // Passing the current system time asks the codec to render the buffer
                    // immediately.
                    codec.releaseOutputBuffer(output, releaseTime);
                } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    stats.log("解码输出: " + codec.getOutputFormat());
                }
                // Once more than 240 entries are pending, entries queued over 2 s ago that no
                // render callback removed are pruned.
                if (rendering.size() > 240) {
                    long stale = System.nanoTime() - 2_000_000_000L;
                    rendering.entrySet().removeIf(entry -> entry.getValue().queuedNs < stale);
                }
            }
        } catch (Exception e) {
            if (running) {
                error.accept(e);
            }
        }
    }

    /**
     * Removing the entry ensures each frame is reported at most once; callbacks after close() are
     * ignored.
     */
    private void onRendered(long presentationUs, long nanoTime) {
        Frame frame = rendering.remove(presentationUs);
        if (frame == null || !running) {
            return;
        }
        // Without a clock, timestamps are local and always usable; with one, latencies are only
        // computed once sync is ready, otherwise NaN is recorded.
        boolean aligned = clock == null || clock.ready(System.nanoTime());
        double e2e = Double.NaN;
        double decoderE2e = Double.NaN;
        double network = Double.NaN;
        double uncertainty = clock == null ? 0 : clock.uncertaintyMs();
        if (aligned) {
            long sourceCapture = clock == null ? frame.captureNs : clock.remoteToLocal(frame.captureNs);
            long sourceEncoded = clock == null ? frame.encodedNs : clock.remoteToLocal(frame.encodedNs);
            if (frame.validTimestamp()) {
                // Example: a capture 45,000,000 ns before render gives 45.0 ms. The network figure
                // below is computed even when the capture timestamp is not valid.
                e2e = (nanoTime - sourceCapture) / 1_000_000.0;
                decoderE2e = (frame.decodedNs - sourceCapture) / 1_000_000.0;
            }
            network = (frame.receivedNs - sourceEncoded) / 1_000_000.0;
        }
        stats.rendered(frame, nanoTime, e2e, network, uncertainty, decoderE2e);
    }

    @Override
    public void close() {
        // Clearing running first ends the loop and stops errors raised while stopping from being
        // reported. The join is skipped when close() runs on the worker itself.
        running = false;
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        callbacks.quitSafely();
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            codec = null;
        }
        queue.clear();
        rendering.clear();
    }
}
