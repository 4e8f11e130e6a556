package cn.draridex.videolink.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for the phone's camera sensor (a shadow): a repeating request captures 60 times a
 * second on its own thread. Each capture calls onCaptureStarted with a sensor timestamp on the
 * elapsedRealtime clock, then submits one frame to each target Surface with pts = timestamp /
 * 1000, as the SENSOR timestamp base gives. Closing the session stops it.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class PhoneCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_NS = 16_666_667L;
    @RealObject private CameraCaptureSession session;
    private volatile Thread sensor;

    @Implementation @Override protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Thread thread = new Thread(() -> sense(request, callback, handler), "camera-sensor");
        sensor = thread;
        thread.start();
        return 1;
    }

    private void sense(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        long next = System.nanoTime();
        try {
            for (long frame = 0; sensor == Thread.currentThread(); frame++) {
                DeviceClock.sync();
                long timestamp = SystemClock.elapsedRealtimeNanos();
                long number = frame;
                CountDownLatch started = new CountDownLatch(1);
                // The app hears of the capture before the frame reaches the encoder.
                if (!handler.post(() -> { callback.onCaptureStarted(session, request, timestamp, number); started.countDown(); })) return;
                started.await(100, TimeUnit.MILLISECONDS);
                if (sensor != Thread.currentThread()) return;
                for (Surface target : request.getTargets()) PhoneMediaCodec.submit(target, timestamp / 1000);
                next = Math.max(next + FRAME_NS, System.nanoTime() - FRAME_NS);
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (InterruptedException ignored) {
        }
    }

    @Implementation @Override protected void close() {
        sensor = null;
        super.close();
    }
}
