/*
 * Opens a back-facing camera that can deliver 1280x720 at a fixed 60 fps, or else at a fixed
 * high-speed rate, and streams its frames into an encoder input surface from a private handler
 * thread. The constructor picks the camera and mode, then openCamera, onOpened, session setup and
 * onConfigured build the repeating request in that order. While frames arrive, onCaptureStarted
 * records each frame's capture time, and captureTime later matches encoder presentation times
 * against those records. The closed flag and close() shut everything down from any thread,
 * including while the open is still in progress.
 */
package cn.draridex.videolink;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

public final class CameraSource implements AutoCloseable {
    /**
     * close() sets this first, and every callback checks it, so late camera events release what
     * they receive instead of storing it or reporting errors.
     */
    private volatile boolean closed;
    private final HandlerThread thread = new HandlerThread("camera-60fps");
    private final Handler handler; private final Consumer<Exception> error; private final Stats stats;
    /**
     * highSpeed, realtime and cameraFps are written in the constructor before openCamera and read
     * later on the camera thread; cameraFps stays 60 unless a high-speed mode is chosen.
     */
    private volatile CameraDevice camera; private volatile CameraCaptureSession session; private boolean highSpeed, realtime; private int cameraFps = 60;
    /**
     * Maps capture keys in microseconds to capture times on the System.nanoTime clock. It is
     * filled on the camera thread and drained by captureTime, and it is sorted so that nearest-key
     * lookups work.
     */
    private final ConcurrentSkipListMap<Long, Long> captures = new ConcurrentSkipListMap<>();

    public CameraSource(Context context, Surface encoderSurface, Stats stats, Consumer<Exception> error) throws Exception {
        this.stats = stats; this.error = error; thread.start(); handler = new Handler(thread.getLooper());
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE); String cameraId = null; CameraCharacteristics characteristics = null;
            for (String id : manager.getCameraIdList()) { CameraCharacteristics c = manager.getCameraCharacteristics(id);
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(c.get(CameraCharacteristics.LENS_FACING))) {
                    StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP); Range<Integer>[] ranges = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    // First pass: a back camera whose AE ranges include exactly [60,60] and whose
                    // encoder outputs include 720p with a minimum frame duration of 0 or at most
                    // 16,666,667 ns, which is one frame at 60 fps.
                    if (map != null && ranges != null) { Size size = new Size(1280, 720); Size[] outputs = map.getOutputSizes(MediaCodec.class); boolean fixed60 = Arrays.asList(ranges).contains(new Range<>(60, 60));
                        if (outputs != null && Arrays.asList(outputs).contains(size)) { long d = map.getOutputMinFrameDuration(MediaCodec.class, size);
                            if (fixed60 && (d == 0 || d <= 16_666_667L)) { cameraId = id; characteristics = c; break; } } } } }
            // Second pass, on API 29+ only, used when no camera passed the first check.
            if (cameraId == null && Build.VERSION.SDK_INT >= 29) for (String id : manager.getCameraIdList()) { CameraCharacteristics c = manager.getCameraCharacteristics(id);
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(c.get(CameraCharacteristics.LENS_FACING))) { StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Keeps the lowest fixed high-speed rate of at least 60 across all back
                    // cameras; for example, [240,240] followed by [120,120] ends with 120.
                    if (map != null) for (Size size : map.getHighSpeedVideoSizes()) if (size.equals(new Size(1280, 720))) for (Range<Integer> r : map.getHighSpeedVideoFpsRangesFor(size))
                        if (r.getLower().equals(r.getUpper()) && r.getLower() >= 60 && (cameraId == null || r.getLower() < cameraFps)) { cameraId = id; characteristics = c; highSpeed = true; cameraFps = r.getLower(); } } }
            // There is deliberately no 30 fps fallback: construction fails instead.
            if (cameraId == null) throw new IllegalStateException("后摄未公开720p固定60或高速采集能力；不降为30fps。请使用GPU基线或其他手机。");
            // Only a REALTIME timestamp source lets sensor timestamps be converted to
            // System.nanoTime; otherwise captureTime always returns 0.
            realtime = Integer.valueOf(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME).equals(characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE));
            stats.camera = "Camera2 后摄 " + cameraId + " / " + (highSpeed ? "高速" + cameraFps + "采集→编码限60" : "固定60") + " / 时钟=" + (realtime ? "REALTIME" : "UNKNOWN（不报采集延迟）");
            stats.log(stats.camera);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                // close() may run before or while the open completes, so the device is stored
                // first and also closed here once close() has started, rather than kept.
                @Override public void onOpened(CameraDevice device) { camera = device; if (closed) { device.close(); return; } try {
                    // With the sensor timestamp base, an encoder presentation time equals the
                    // sensor timestamp divided by 1000, so captureTime's exact lookup can succeed.
                    OutputConfiguration out = new OutputConfiguration(encoderSurface); if (Build.VERSION.SDK_INT >= 33) out.setTimestampBase(OutputConfiguration.TIMESTAMP_BASE_SENSOR);
                    CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession configured) { if (closed) { configured.close(); return; } session = configured; try {
                            // Pinning the AE range to [cameraFps, cameraFps] keeps the frame rate
                            // from drifting with exposure.
                            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD); builder.addTarget(encoderSurface); builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(cameraFps, cameraFps));
                            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF); builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                            CameraCaptureSession.CaptureCallback capture = new CameraCaptureSession.CaptureCallback() {
                                // Shifts the sensor timestamp onto the nanoTime clock: with
                                // nanoTime 5,000,000,000, elapsedRealtime 9,000,000,000 and
                                // timestamp 8,990,000,000, the result is 4,990,000,000. Below API
                                // 33 a second key is also stored, and the 240-entry cap then holds
                                // about 120 frames.
                                @Override public void onCaptureStarted(CameraCaptureSession s, CaptureRequest r, long timestamp, long frame) { stats.input(); if (!realtime) return; long realtimeNs = System.nanoTime() - SystemClock.elapsedRealtimeNanos() + timestamp; captures.put(timestamp / 1000, realtimeNs); if (Build.VERSION.SDK_INT < 33) captures.put(realtimeNs / 1000, realtimeNs); while (captures.size() > 240) captures.pollFirstEntry(); }
                                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure failure) { stats.log("摄像头丢帧 " + failure.getFrameNumber()); }
                            };
                            // A constrained high-speed session accepts only the burst list that
                            // createHighSpeedRequestList builds.
                            if (highSpeed) configured.setRepeatingBurst(((CameraConstrainedHighSpeedCaptureSession) configured).createHighSpeedRequestList(builder.build()), capture, handler);
                            else configured.setRepeatingRequest(builder.build(), capture, handler); } catch (Exception e) { if (!closed) error.accept(e); } }
                        @Override public void onConfigureFailed(CameraCaptureSession s) { if (!closed) error.accept(new IllegalStateException("摄像头 720p60 会话配置失败")); } };
                    // highSpeed is set only on API 29+, so a high-speed camera always takes this
                    // branch, and handler::post runs its callbacks on the camera thread.
                    if (highSpeed && Build.VERSION.SDK_INT >= 28) device.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_HIGH_SPEED, Collections.singletonList(out), handler::post, callback));
                    else device.createCaptureSessionByOutputConfigurations(Collections.singletonList(out), callback, handler);
                } catch (Exception e) { if (!closed) error.accept(e); } }
                // The device is closed before reporting, so the error consumer does not also need
                // to release it.
                @Override public void onDisconnected(CameraDevice c) { c.close(); if (!closed) error.accept(new IllegalStateException("摄像头断开")); }
                @Override public void onError(CameraDevice c, int err) { c.close(); if (!closed) error.accept(new IllegalStateException("摄像头错误 " + err)); }
            }, handler);
        } catch (Exception e) { close(); throw e; }
    }

    /**
     * Returns the nanoTime-clock capture time for an encoder presentation time in microseconds, or
     * 0 when the clock is unusable or nothing matches. A matched entry is removed, so each record
     * is used once.
     */
    public long captureTime(long presentationUs) {
        if (!realtime) return 0;
        // API 33+ 使用 SENSOR 时间戳基准，Presentation 与 REALTIME 同源；低版本则按最近邻做有界匹配。
        Long exact = captures.remove(presentationUs); if (exact != null) return exact;
        if (Build.VERSION.SDK_INT < 33) {
            Map.Entry<Long, Long> floor = captures.floorEntry(presentationUs);
            Map.Entry<Long, Long> ceiling = captures.ceilingEntry(presentationUs);
            // Chooses the nearer neighbour, and the floor wins a tie; for 1,000,500 with keys
            // 1,000,000 and 1,001,800, the floor is 500 away and is chosen.
            Map.Entry<Long, Long> best = floor; if (best == null || (ceiling != null && Math.abs(ceiling.getKey() - presentationUs) < Math.abs(best.getKey() - presentationUs))) best = ceiling;
            // A match must lie within 2,000 µs, about an eighth of a 60 fps frame.
            if (best != null && Math.abs(best.getKey() - presentationUs) < 2_000) { captures.remove(best.getKey()); return best.getValue(); }
        }
        // Logs only once per instance, so unmatched frames do not flood the log.
        if (!warned) { warned = true; stats.log("部分相机 PTS 未匹配采集元数据：对应帧不计入采集延迟"); }
        return 0;
    }
    private boolean warned;

    /**
     * Lists every camera's facing, AE ranges, timestamp source and high-speed modes; on an
     * exception, the text gathered so far is returned with the message appended.
     */
    public static String inventory(Context context) { StringBuilder s = new StringBuilder(); try {
        CameraManager m = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (String id : m.getCameraIdList()) { CameraCharacteristics c = m.getCameraCharacteristics(id);
            s.append("Camera ").append(id).append(" facing=").append(c.get(CameraCharacteristics.LENS_FACING)).append(" FPS=")
             .append(Arrays.toString(c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES))).append(" timestampSource=")
             .append(c.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)).append('\n');
            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP); if (map != null)
                for (Size size : map.getHighSpeedVideoSizes()) s.append("High-speed ").append(size).append(' ')
                    .append(Arrays.toString(map.getHighSpeedVideoFpsRangesFor(size))).append('\n'); } }
        catch (Exception e) { s.append(e.getMessage()); }
        return s.toString(); }

    /**
     * The session is closed before the device, then the thread is stopped. The join is skipped
     * when close() runs on the camera thread itself, where waiting on its own thread would block
     * for the whole 1500 ms.
     */
    @Override public void close() { closed = true; if (session != null) { session.close(); session = null; } if (camera != null) { camera.close(); camera = null; } thread.quitSafely(); if (Thread.currentThread() != thread) { try { thread.join(1500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } } }
}
