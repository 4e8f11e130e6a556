package cn.draridex.videolink.stubs;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the GPU driver's EGL_ANDROID_presentation_time (a shadow). */
@Implements(EGLExt.class)
public class PhoneEGLExt {
    @Implementation protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanos) {
        // The display is not checked here, unlike in real EGL.
        return PhoneEGL14.presentationTime(surface, nanos);
    }
}
