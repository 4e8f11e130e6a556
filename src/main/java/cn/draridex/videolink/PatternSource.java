/*
 * Renders a synthetic test picture on its own thread into the encoder's input Surface through EGL,
 * and stamps each frame with the time its drawing started so the encoder receives that time as its
 * presentation time. The constructor starts the thread at once. renderLoop sets up the display,
 * config, context and window surface, then repeats draw, the stats calls, the timestamp and the
 * buffer swap, and sleeps to the next 60 Hz slot until close clears running. Failures while
 * running go to the error consumer. The finally block always releases EGL on the render thread,
 * which is the only thread that uses the context.
 */
package cn.draridex.videolink;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.function.Consumer;

/**
 * Draws a 1280x720 test picture at 60 fps with GLES 2 into the encoder's input Surface: a bar at
 * the top that flashes every frame, and the frame counter in binary along the bottom.
 */
public final class PatternSource implements AutoCloseable {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * One 60 fps frame period in nanoseconds: 1e9 / 60 = 16,666,666.7, rounded to 16,666,667.
     */
    private static final long FRAME_NS = 16_666_667L;
    private final Surface surface;
    private final Stats stats;
    private final Consumer<Exception> error;
    private final Thread thread;
    /**
     * Written by close on the caller's thread and read by the render loop once per frame, so it is
     * volatile; once cleared, errors are no longer reported.
     */
    private volatile boolean running = true;

    public PatternSource(Surface surface, Stats stats, Consumer<Exception> error) {
        this.surface = surface;
        this.stats = stats;
        this.error = error;
        // The thread starts inside the constructor and creates its window surface from the given
        // Surface straight away, so that Surface must already be valid when the object is built.
        thread = new Thread(this::renderLoop, "gpu-pattern");
        thread.start();
    }

    private void renderLoop() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext context = null;
        EGLSurface window = null;
        try {
            int[] version = new int[2];
            // The one array receives the major version at index 0 and the minor version at index
            // 1.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw new IllegalStateException("EGL 初始化失败");
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for 8-bit RGB, GLES 2 rendering and the recordable attribute, which a surface
            // needs to feed a video encoder; the list ends with EGL_NONE.
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            // Only one config is requested; a count of zero means nothing matched, even when the
            // call itself returns true.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
                throw new IllegalStateException("没有可录制的 EGL 配置");
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            window = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
            // The context must be current on this thread before draw issues any GL call.
            if (context == null || window == null || !EGL14.eglMakeCurrent(display, window, window, context))
                throw new IllegalStateException("EGL 编码输入 Surface 不可用");
            long next = System.nanoTime();
            for (int frame = 0; running; frame++) {
                long start = System.nanoTime();
                draw(frame);
                stats.input();
                // start is in nanoseconds; stats receives it divided by 1000, which is
                // microseconds, together with the time the frame was submitted.
                if (!EGLExt.eglPresentationTimeANDROID(display, window, start))
                    throw new IllegalStateException("无法设置编码帧时间戳");
                stats.encoderSubmitted(start / 1000, System.nanoTime());
                if (!EGL14.eglSwapBuffers(display, window)) throw new IllegalStateException("eglSwapBuffers 失败");
                // Falls back onto the 60 Hz grid after a stall instead of bursting to catch up.
                next = Math.max(next + FRAME_NS, System.nanoTime() - FRAME_NS);
                // Example of the max: if a stall left next 100 ms in the past, next + FRAME_NS
                // alone would still be 83 ms behind and the loop would skip sleeping for about six
                // frames; the max keeps next at most one period behind, so only one frame goes out
                // without a wait.
                long wait = next - System.nanoTime();
                // Sleep takes whole milliseconds plus a nanosecond remainder: a wait of 12,345,678
                // ns becomes 12 ms and 345,678 ns. An interrupt here ends the loop quietly through
                // the InterruptedException catch.
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // An error raised after close has cleared running is not passed to the consumer.
            if (running) error.accept(e);
        } finally {
            // Runs even when setup failed partway; window and context stay null if they were never
            // created, and are unbound before they are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (window != null) EGL14.eglDestroySurface(display, window);
            if (context != null) EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
    }

    /**
     * Dark background, the flashing bar in the top 40 rows, and 24 bits of the counter as 40-pixel
     * cells along the bottom, lowest bit on the left.
     */
    private static void draw(int frame) {
        // The scissor test is still on from the previous frame's last bit cell, so it is switched
        // off before the full-screen clear.
        GLES20.glViewport(0, 0, 1280, 720);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(0.05f, 0.07f, 0.11f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // The bar is white on even frames and black on odd frames.
        float bar = (frame & 1) == 0 ? 1f : 0f;
        // GL window coordinates count from the bottom, so y 680 with height 40 covers rows 680 to
        // 719, the top 40 rows.
        GLES20.glScissor(0, 680, 1280, 40);
        GLES20.glClearColor(bar, bar, bar, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (int bit = 0; bit < 24; bit++) {
            // Lit cells are white and unlit cells dim grey at 0.2, so all 24 positions stay
            // visible. Frame 5 (binary 101) lights cells 0 and 2; only 24 bits are drawn, so the
            // drawn number repeats every 2^24 frames.
            float on = (frame >> bit & 1) == 1 ? 1f : 0.2f;
            // Cells sit 52 pixels apart, leaving a 12-pixel gap: bit 0 starts at x 16 and bit 23
            // at 23 * 52 + 16 = 1212, ending at 1252, inside the 1280-pixel width.
            GLES20.glScissor(bit * 52 + 16, 8, 40, 40);
            GLES20.glClearColor(on, on, on, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * Safe while a frame is drawn: the render thread finishes that frame, then releases EGL.
     */
    @Override public void close() {
        running = false;
        // When close runs on the render thread itself, joining would only wait out the full
        // timeout, because a thread cannot end while it waits for itself.
        if (thread != Thread.currentThread()) {
            // Waits at most 1.5 s and returns even if the thread is still running; an interrupt
            // during the wait is restored on the caller.
            try { thread.join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
