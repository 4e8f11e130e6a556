package cn.draridex.videolink.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Stand-in for the phone's camera device (a shadow): sessions from output configurations, and
 * closing the device closes its sessions so that captures stop.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
public class PhoneCameraDevice extends ShadowCameraDeviceImpl {
    private final List<CameraCaptureSession> sessions = new ArrayList<>();

    @Implementation protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        List<Surface> surfaces = new ArrayList<>();
        // Only each output's Surface is used, so other OutputConfiguration settings such as a
        // timestamp base have no effect here, unlike on a real device.
        for (OutputConfiguration output : outputs) surfaces.add(output.getSurface());
        createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession session) {
                synchronized (sessions) { sessions.add(session); }
                callback.onConfigured(session);
            }
            @Override public void onConfigureFailed(CameraCaptureSession session) { callback.onConfigureFailed(session); }
        }, handler);
    }

    @Implementation @Override protected void close() {
        synchronized (sessions) {
            for (CameraCaptureSession session : sessions) session.close();
            sessions.clear();
        }
        super.close();
    }
}
