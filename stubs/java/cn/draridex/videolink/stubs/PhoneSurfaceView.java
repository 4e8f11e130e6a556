package cn.draridex.videolink.stubs;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the window system's part of a SurfaceView (a shadow): its holder gives a real
 * Surface, and surfaceCreated fires when the window shows the view.
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;
        @Override public synchronized Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }
    };

    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

    @Implementation @Override protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /** The holder whose callbacks the window system calls. */
    public FakeSurfaceHolder window() { return holder; }
}
