/*
 * Chooses hardware-or-software H.264 codecs that handle 1280x720, ordering the results so that
 * hardware and low-latency codecs come first, and formats a text report of every AVC codec. The
 * hardware() check is shared by both candidates() and inventory().
 */
package cn.draridex.videolink;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class CodecSupport {
    private CodecSupport() {}

    /**
     * On API 29+ the platform flag decides; earlier, names starting with the platform's own
     * software prefixes, or containing "sw.", count as software.
     */
    public static boolean hardware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= 29) return info.isHardwareAccelerated();
        String n = info.getName().toLowerCase(Locale.US);
        return !n.startsWith("omx.google.") && !n.startsWith("c2.android.") && !n.contains("sw.");
    }

    public static List<MediaCodecInfo> candidates(boolean encoder, boolean allowSoftware) {
        ArrayList<MediaCodecInfo> out = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Skips codecs of the other direction, and also software codecs when allowSoftware is
            // false.
            if (info.isEncoder() != encoder || (!allowSoftware && !hardware(info))) continue;
            try {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // Encoders must also accept 800,000 bps; codecs without AVC throw
                // IllegalArgumentException and are skipped.
                if (caps.getVideoCapabilities().isSizeSupported(1280, 720) && (!encoder || caps.getVideoCapabilities().getBitrateRange().contains(800_000)))
                    out.add(info);
            } catch (IllegalArgumentException ignore) {}
        }
        // false sorts before true, so hardware codecs come first, then names containing
        // "lowlatency"; the stable sort keeps the list order otherwise.
        out.sort(Comparator.comparing((MediaCodecInfo info) -> !hardware(info)).thenComparing(info -> !info.getName().contains("lowlatency")));
        return out;
    }

    public static String inventory() {
        StringBuilder s = new StringBuilder();
        // Any codec that throws is left out of the report.
        for (MediaCodecInfo i : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) try {
            MediaCodecInfo.CodecCapabilities c = i.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            s.append(i.isEncoder() ? "ENC " : "DEC ").append(i.getName()).append(hardware(i) ? " [HW]" : " [SW]")
             .append(" 720p60=").append(c.getVideoCapabilities().areSizeAndRateSupported(1280, 720, 60.0))
             .append(" bitrate=").append(c.getVideoCapabilities().getBitrateRange());
            if (i.isEncoder()) s.append(" CBR=").append(c.getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR));
            s.append('\n');
        } catch (Exception ignore) {}
        return s.toString();
    }
}
