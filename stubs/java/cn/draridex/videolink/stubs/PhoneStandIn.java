/*
 * Where a real phone reports its own hardware, this registers a fixed set when Robolectric creates
 * the Application. That set is one AVC encoder and one AVC decoder, both marked as
 * hardware-accelerated vendor codecs with Baseline level 4.1 and surface color format, and one
 * back camera "0" offering only 1280x720.
 */
package cn.draridex.videolink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Range;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the phone's hardware under Robolectric (not the app's code): the Application that
 * robolectric.properties names, so that every test and the start see one AVC hardware encoder and
 * decoder and one back camera. The shadows beside it (PhoneMediaCodec, PhoneEGL14, PhoneEGLExt,
 * PhoneSurfaceView, PhoneCameraDevice, PhoneCaptureSession) make them work.
 */
public class PhoneStandIn extends Application {
    public static final String ENCODER = "c2.standin.avc.encoder";
    public static final String DECODER = "c2.standin.avc.decoder";

    @Override public void onCreate() {
        super.onCreate();
        codec(ENCODER, true);
        codec(DECODER, false);
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, PhoneMediaCodec.ENCODER));
        // The decoder's input buffers are as large as the KEY_MAX_INPUT_SIZE that the app asks for.
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> out.put(in)));
        camera();
    }

    private static void codec(String name, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setString("size-range", "64x64-1920x1088");
        format.setString("frame-rate-range", "1-60");
        format.setString("bitrate-range", "100000-20000000");
        if (encoder) format.setString("feature-bitrate-modes", "VBR,CBR");
        else format.setFeatureEnabled(CodecCapabilities.FEATURE_LowLatency, true);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel41;
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsHardwareAccelerated(true).setIsVendor(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
        ShadowMediaCodecList.addCodec(info);
    }

    /**
     * Back camera 0: fixed (60, 60) AE range, 1280x720 for MediaCodec at a 16,666,667 ns minimum
     * frame duration, REALTIME sensor timestamps.
     */
    private void camera() {
        int codecFormat = 0x22;
        StreamConfigurationMap map = new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(codecFormat, 1280, 720, false)},
                new StreamConfigurationDuration[]{new StreamConfigurationDuration(codecFormat, 1280, 720, 16_666_667L)},
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null,
                new HighSpeedVideoConfiguration[0], null, false);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Two fixed AE target ranges are offered, 30-30 and 60-60, in place of the list a real
        // camera reports.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(30, 30), new Range<>(60, 60)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        shadowOf(getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }
}
