package cn.draridex.videolink.stubs;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the phone's running clock: Robolectric's SystemClock stands still, so the host and
 * the camera move it on to real elapsed time. It never goes back.
 */
public final class DeviceClock {
    private static long realBase, clockBase = -1, lastClock;

    private DeviceClock() {}

    public static synchronized void sync() {
        long clock = SystemClock.elapsedRealtimeNanos();
        // A new test resets Robolectric's clock; it is then taken as the new base.
        if (clockBase < 0 || clock < lastClock) { clockBase = clock; realBase = System.nanoTime(); }
        long behind = clockBase + System.nanoTime() - realBase - clock;
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofNanos(behind));
        lastClock = SystemClock.elapsedRealtimeNanos();
    }
}
