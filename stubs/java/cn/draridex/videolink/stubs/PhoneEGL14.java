package cn.draridex.videolink.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's GPU (a shadow, not the app's code): window surfaces get their own
 * handles, and each eglSwapBuffers on one made from an encoder's input Surface submits one frame
 * with the presentation time set for it.
 */
@Implements(EGL14.class)
public class PhoneEGL14 extends ShadowEGL14 {
    private static final AtomicLong HANDLES = new AtomicLong(0x1000);
    private static final Map<EGLSurface, Window> WINDOWS = new ConcurrentHashMap<>();

    private static final class Window {
        final Surface surface;
        volatile long presentationNs;
        Window(Surface surface) { this.surface = surface; }
    }

    @Implementation protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        // Display, config and attributes are ignored and the window must be a Surface or the cast
        // throws; real EGL14 also takes a SurfaceView, SurfaceHolder or SurfaceTexture and reports
        // bad arguments as EGL errors.
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, HANDLES.incrementAndGet()));
        WINDOWS.put(surface, new Window((Surface) window));
        return surface;
    }

    @Implementation protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return WINDOWS.remove(surface) != null;
    }

    @Implementation protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Window window = WINDOWS.get(surface);
        if (window == null) return false;
        PhoneMediaCodec.submit(window.surface, window.presentationNs / 1000);
        return true;
    }

    static boolean presentationTime(EGLSurface surface, long nanos) {
        Window window = WINDOWS.get(surface);
        if (window == null) return false;
        window.presentationNs = nanos;
        return true;
    }
}
