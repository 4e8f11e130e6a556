/*
 * Builds and owns one latency test run whose pipeline depends on the mode. LOCAL feeds encoder
 * output straight into a decoder in memory, and SENDER encodes and sends through a relay. RECEIVER
 * only receives from the relay and decodes, and RELAY_LOOP sends through one relay client and
 * decodes what a second client receives back. Encoder output enters frame() and is forwarded;
 * decoders, sources and relay listeners call back into requestKey() and fail(). The owner polls
 * snapshot() to refresh the state text, push sender stats to the peer and read the combined JSON.
 * close() turns every later callback into a no-op through the closed flag.
 */
package cn.draridex.videolink;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.Surface;

import cn.draridex.videolink.core.Frame;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * 按模式组合编码、中继与解码的一次延迟测试会话。
 */
public final class TestSession implements AutoCloseable {
    public static final int LOCAL = 0;
    public static final int SENDER = 1;
    public static final int RECEIVER = 2;
    public static final int RELAY_LOOP = 3;
    /**
     * Labels indexed by the mode constants above; the constructor reads MODES[mode] before
     * creating anything, so a mode outside 0..3 throws there.
     */
    public static final String[] MODES = {"单机基线", "发送端", "接收端", "公网回环"};

    public final Stats stats;

    private final Context context;
    private final int mode;
    private final Consumer<Exception> failure;
    private volatile boolean closed;

    private RelayClient relay;
    private RelayClient loopReceiver;
    private volatile VideoDecoder decoder;
    private Stats previewStats;
    private VideoDecoder previewDecoder;
    private volatile VideoEncoder encoder;
    private CameraSource camera;
    private PatternSource pattern;
    /**
     * Starts empty so snapshots carry a remote_sender object even before the peer reports; only
     * RECEIVER mode replaces it.
     */
    private volatile JSONObject peerStats = new JSONObject();
    /**
     * Keeps the low-frame-rate log line to at most once per session.
     */
    private boolean warnedFps;

    public TestSession(Context context, int mode, boolean useCamera, boolean software,
                       boolean pairedLocalPreview, boolean tcpNoDelay,
                       int operatingRate, boolean vendorLowLatency, Surface surface,
                       String relayUrl, int relayPort, String token,
                       Consumer<Exception> failure) throws Exception {
        this.context = context;
        this.mode = mode;
        this.failure = failure;
        stats = new Stats(MODES[mode],
                mode == RECEIVER ? "远端输入" : useCamera ? "摄像头" : "GPU 测试图");
        stats.transport = mode == LOCAL ? "单机内存"
                : relayUrl.startsWith("ws://") ? "WS/ADB（仅本机调试）"
                : relayUrl.startsWith("wss://") ? "WSS/TCP（443兼容路径）"
                : "UDP（39060低延迟对照）";
        stats.senderPreview = mode == SENDER && pairedLocalPreview;
        stats.tcpNoDelay = tcpNoDelay && relayUrl.startsWith("ws");
        // Components are created in dependency order; on any failure close() releases whatever was
        // already built, since it null-checks each field, and the exception is rethrown.
        try {
            stats.log("设备: " + Build.MANUFACTURER + " " + Build.MODEL + " API " + Build.VERSION.SDK_INT);
            stats.log(CodecSupport.inventory());
            if (mode != LOCAL) {
                // The role argument is 1 for the receiving side and 0 otherwise; listener(true) is
                // only used where incoming frames must be decoded.
                relay = new RelayClient(relayUrl, relayPort, token,
                        mode == RECEIVER ? 1 : 0, tcpNoDelay, stats, listener(mode == RECEIVER));
            }
            if (mode == RELAY_LOOP) {
                loopReceiver = new RelayClient(relayUrl, relayPort, token, 1, tcpNoDelay, stats, listener(true));
            }
            if (mode != SENDER) {
                // Only RECEIVER gets the relay clock so that remote timestamps are converted; in
                // LOCAL and RELAY_LOOP the frames were stamped on this device, so no clock is
                // passed.
                decoder = new VideoDecoder(surface, stats, mode == RECEIVER ? relay.clock : null,
                        software, this::requestKey, this::fail);
            }
            if (stats.senderPreview) {
                previewStats = new Stats("本地预览", stats.source);
                // The preview decoder shares the display surface but has its own Stats and a queue
                // limit of 8 instead of the default 3.
                previewDecoder = new VideoDecoder(surface, previewStats, null, software,
                        this::requestKey, this::fail, 8);
                stats.log("本地预览已开启：额外解码负载，不用于测量远端显示延迟");
            }
            if (mode != RECEIVER) {
                encoder = new VideoEncoder(stats, software, this::frame, this::fail, operatingRate, vendorLowLatency);
                if (useCamera) {
                    // 摄像头创建前先用占位采集时间，创建后改用摄像头的采集时间。
                    encoder.setCaptureTime(pts -> 0L);
                    camera = new CameraSource(context, encoder.surface, stats, this::fail);
                    encoder.setCaptureTime(camera::captureTime);
                } else {
                    pattern = new PatternSource(encoder.surface, stats, this::fail);
                }
            }
            stats.state = mode == LOCAL ? "测试运行中" : "连接中继中";
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * display decides whether incoming frames and peer restarts reach the decoder; keyframe
     * requests always go to the current encoder, and status messages are only kept in RECEIVER
     * mode.
     */
    private RelayClient.Listener listener(boolean display) {
        return new RelayClient.Listener() {
            @Override
            public void frame(Frame frame) {
                if (display && decoder != null) {
                    decoder.accept(frame);
                }
            }

            @Override
            public void requestKeyframe() {
                // The volatile field is read once, so close() nulling it between the check and the
                // call cannot cause a null dereference.
                VideoEncoder current = encoder;
                if (current != null) {
                    current.requestKeyframe();
                }
            }

            @Override
            public void peerRestarted() {
                if (!display || decoder == null) {
                    return;
                }
                decoder.resetPeer();
            }

            @Override
            public void status(String json) {
                // A malformed status message is ignored and the last good peer stats are kept.
                try {
                    if (mode == RECEIVER) {
                        peerStats = new JSONObject(json);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void error(Exception e) {
                fail(e);
            }
        };
    }

    /**
     * Called by the encoder for each encoded frame, and ignored once closed.
     */
    private void frame(Frame frame) {
        if (closed) {
            return;
        }
        if (mode == LOCAL) {
            // No network receive happens here, so the receive time is the moment the encoder hands
            // the frame over, and the network figure becomes the encoder-to-decoder gap.
            frame.receivedNs = System.nanoTime();
            if (decoder != null) {
                decoder.accept(frame);
            }
        } else if (relay != null) {
            relay.sendFrame(frame);
        }
        if (previewDecoder != null) {
            // 预览使用帧的拷贝，各自记录时间戳。
            Frame copy = new Frame(frame.id, frame.flags, frame.captureNs, frame.encodedNs, frame.data);
            copy.receivedNs = System.nanoTime();
            previewDecoder.accept(copy);
        }
    }

    /**
     * Sending modes ask their own encoder for a keyframe; the receiver can only forward the
     * request to the peer through the relay.
     */
    private void requestKey() {
        if (mode != RECEIVER) {
            VideoEncoder current = encoder;
            if (current != null) {
                current.requestKeyframe();
            }
            return;
        }
        if (relay != null) {
            relay.requestKeyframe();
        }
    }

    /**
     * Ignored after close so teardown errors do not overwrite the state; falls back to toString()
     * when the exception has no message.
     */
    private void fail(Exception e) {
        if (closed) {
            return;
        }
        stats.error = e.getMessage() == null ? e.toString() : e.getMessage();
        stats.state = "测试失败";
        stats.log(stats.error);
        failure.accept(e);
    }

    /**
     * Clock sync only exists in RECEIVER mode; other modes report NaN RTT and zero uncertainty,
     * matching the null clock their decoders use.
     */
    public double rtt() {
        return mode == RECEIVER && relay != null ? relay.clock.rttMs() : Double.NaN;
    }

    public double uncertainty() {
        return mode == RECEIVER && relay != null ? relay.clock.uncertaintyMs() : 0;
    }

    public JSONObject snapshot() {
        // The state text is only refreshed while running without an error, so a failure message
        // stays visible. The relay check comes first, and in RELAY_LOOP both clients must be
        // online.
        if (!closed && stats.error.isEmpty()) {
            if (mode == LOCAL) {
                stats.state = "单机基线运行中";
            } else if (!relay.online() || loopReceiver != null && !loopReceiver.online()) {
                stats.state = "中继未连通：检查网络 / " + stats.transport;
            } else if (mode == RECEIVER && !relay.peerOnline()) {
                stats.state = "中继已连接，等待已配对的发送端";
            } else if (mode == SENDER && !relay.peerOnline()) {
                stats.state = "正在发送，等待接收端";
            } else {
                stats.state = mode == RELAY_LOOP ? "公网回环运行中（往返路径）" : "双机测试运行中";
            }
        }
        // Thermal status requires API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            stats.thermalStatus = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).getCurrentThermalStatus();
        }
        if (relay != null && !closed) {
            stats.relayRttMs = relay.relayRttMs();
        }
        if (previewStats != null && !closed) {
            // The preview has no clock, so NaN RTT and zero uncertainty are passed.
            JSONObject previewSnapshot = previewStats.snapshot(Double.NaN, 0);
            stats.previewFps = previewSnapshot.optDouble("decoded_fps");
            stats.previewQueueDrops = previewSnapshot.optLong("queue_drops");
        }
        JSONObject snapshot = stats.snapshot(rtt(), uncertainty());
        try {
            snapshot.put("remote_sender", peerStats);
            // On every poll, sending modes push a fixed subset of their snapshot to the peer,
            // which stores it as peerStats. Keys absent from the snapshot come back from opt as
            // null and are not added.
            if (!closed && relay != null && mode != RECEIVER) {
                JSONObject status = new JSONObject();
                for (String key : new String[] {"device", "encoder", "hardware_encoder", "encoded_fps",
                        "payload_kbps", "input_fps", "camera", "source", "transport",
                        "encoded_timestamp_coverage_pct", "relay_rtt_ms", "tcp_nodelay",
                        "sender_preview", "encoder_input_ms", "encoder_operating_rate"}) {
                    status.put(key, snapshot.opt(key));
                }
                relay.sendStatus(status.toString());
            }
            // optDouble gives NaN for missing fields, and NaN comparisons are false, so the
            // warning needs both readings. For example, 55 fps at 10 s logs once.
            if (!closed && !warnedFps && mode != RECEIVER && snapshot.optDouble("elapsed_s") > 8
                    && snapshot.optDouble("encoded_fps") < 57) {
                warnedFps = true;
                stats.log("实测编码帧率未达到 60fps：保留原始读数，不把目标帧率当作实测值");
            }
        } catch (Exception ignored) {
        }
        return snapshot;
    }

    /**
     * closed is set first so frame() and fail() stop acting during teardown. Sources stop before
     * the encoder they feed, then the relays, then the decoders.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (pattern != null) {
            pattern.close();
            pattern = null;
        }
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
        if (relay != null) {
            relay.close();
        }
        if (loopReceiver != null) {
            loopReceiver.close();
        }
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
        if (previewDecoder != null) {
            previewDecoder.close();
            previewDecoder = null;
        }
        stats.state = stats.error.isEmpty() ? "已停止" : "测试失败";
    }
}
