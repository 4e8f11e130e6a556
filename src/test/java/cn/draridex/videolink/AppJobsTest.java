/*
 * Robolectric tests that drive MainActivity through its widgets, found by type and index or by
 * button label, and then check on-screen text, toasts, dialogs and the last-report.zip written to
 * the files directory. One RelayStandIn process started for the whole class serves both the relay
 * and the pairing service; one test starts its own so it can kill it. The steps are spaced with
 * AppStart.run, and waitFor polls a condition. The stop helper taps 停止, waits for export to become
 * enabled and returns the parsed report.json.
 */
package cn.draridex.videolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.draridex.videolink.stubs.AppStart;
import cn.draridex.videolink.stubs.PhoneSurfaceView;
import cn.draridex.videolink.stubs.RelayStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs from MainActivity, with the phone and relay stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Shared by every test; created once before the class runs and destroyed after it.
     */
    private static Relay relay;

    /** The relay and pairing stand-in, as its own process on a free port. */
    private static final class Relay {
        final Process process;
        final int port;
        Relay() throws Exception {
            // Runs RelayStandIn in a child JVM with the same classpath, port argument 0 and the
            // trust store path; merging stderr lets the first output line be read from one stream.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    RelayStandIn.class.getName(), "0", System.getProperty("javax.net.ssl.trustStore")).redirectErrorStream(true).start();
            // Blocks until the child prints its first line.
            String line = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            port = Integer.parseInt(line.replaceAll(".*127\\.0\\.0\\.1:([0-9]+).*", "$1"));
        }
    }

    @BeforeClass public static void startRelay() throws Exception { relay = new Relay(); }

    @AfterClass public static void stopRelay() { relay.process.destroy(); }

    /**
     * Checks the fresh screen: four modes with 公网回环 at index 3, the WSS default address, start
     * enabled and export disabled because no report exists yet. The capabilities file is written
     * in the background, so it is polled for.
     */
    @Test public void launchBuildsScreenAndWritesCapabilities() throws Exception {
        MainActivity app = launch().get();
        Spinner mode = AppStart.views(app, Spinner.class).get(0);
        assertEquals(4, mode.getAdapter().getCount());
        assertEquals("公网回环", mode.getAdapter().getItem(3));
        assertEquals("wss://relay-a.example/relay", field(app, 0).getText().toString());
        assertTrue(AppStart.button(app, "开始测试").isEnabled());
        assertFalse(AppStart.button(app, "导出报告").isEnabled());
        File capabilities = new File(app.getFilesDir(), "capabilities.txt");
        waitFor(capabilities::exists);
        String text = new String(Files.readAllBytes(capabilities.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("ENC c2.standin.avc.encoder [HW] 720p60=true") && text.contains("Camera 0 facing=1"));
    }

    /**
     * The help dialog's neutral button opens a second dialog, which lists the decoder and the
     * camera FPS ranges.
     */
    @Test public void helpThenDeviceCapabilities() throws Exception {
        MainActivity app = launch().get();
        tap(app, "说明");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("如何比较最佳延迟", shadowOf(help).getTitle().toString());
        help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppStart.run(100);
        String capabilities = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(capabilities, capabilities.contains("DEC c2.standin.avc.decoder") && capabilities.contains("FPS=[[30, 30], [60, 60]]"));
    }

    /**
     * A run in the default mode must replace the "— ms" placeholder, encode above 45 fps and write
     * more than 200 CSV lines in about 5 s, which at 60 fps would be about 300 frames.
     */
    @Test public void localBaselineWithGpuPatternReportsLatency() throws Exception {
        MainActivity app = launch().get();
        tap(app, "开始测试");
        AppStart.run(5000);
        assertFalse(screen(app).contains("— ms"));
        assertTrue(rate(screen(app), "编码 ") > 45);
        JSONObject report = stop(app);
        assertTrue(report.getJSONObject("latency_ms").getInt("n") > 0);
        assertTrue(report.getJSONObject("encode_ms").getInt("n") > 0);
        assertTrue(report.getDouble("render_callback_fps") > 45);
        assertTrue(entry(app, "frames.csv").split("\n").length > 200);
        assertTrue(entry(app, "encoder-input.csv").split("\n").length > 200);
    }

    /**
     * Selecting index 1 in the second spinner uses the camera; start requests the CAMERA
     * permission, and the test grants it and delivers the result with request code 20.
     */
    @Test public void rearCameraAsksPermissionThenMatchesCaptureTimes() throws Exception {
        MainActivity app = launch().get();
        AppStart.views(app, Spinner.class).get(1).setSelection(1);
        tap(app, "开始测试");
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.onRequestPermissionsResult(20, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.run(5000);
        assertTrue(screen(app), screen(app).contains("Camera2 后摄 0 / 固定60 / 时钟=REALTIME"));
        JSONObject report = stop(app);
        assertTrue(report.getDouble("encoded_timestamp_coverage_pct") > 0);
        assertTrue(report.getJSONObject("encode_ms").getInt("n") > 0);
    }

    /**
     * Builds CameraSource directly on a SurfaceTexture and reads its private captures map by
     * reflection to get a real key and capture time.
     */
    @Test public void cameraCaptureTimesMatchExactlyAndOnce() throws Exception {
        Stats stats = new Stats("单机基线", "摄像头");
        CameraSource camera = new CameraSource(RuntimeEnvironment.getApplication(), new Surface(new SurfaceTexture(0)), stats, e -> { });
        ConcurrentSkipListMap<Long, Long> captures = ReflectionHelpers.getField(camera, "captures");
        waitFor(() -> captures.size() > 2);
        long first = captures.firstKey(), second = captures.higherKey(first), when = captures.get(first);
        assertTrue(when > 0 && when <= System.nanoTime());
        // The first lookup returns the stored time and the second returns 0, so each capture time
        // is matched once.
        assertEquals(when, camera.captureTime(first));
        assertEquals(0, camera.captureTime(first));
        // On API 33+ only the exact presentation time matches, not the nearest one.
        assertEquals(0, camera.captureTime(second + 1));
        // The unmatched lookup must leave an event in the stats snapshot.
        assertTrue(stats.snapshot(Double.NaN, 0).getJSONArray("events").toString().contains("部分相机 PTS 未匹配采集元数据"));
        camera.close();
    }

    /**
     * The sender uses mode 1 over UDP and must show a generated 4-digit code; the receiver uses
     * mode 2 over WSS with that code, so one test covers pairing and both transports.
     */
    @Test public void senderAndReceiverPairAndMeasureAcrossUdpAndWss() throws Exception {
        MainActivity sender = launch().get();
        choose(sender, 1, "127.0.0.1:" + relay.port, "");
        tap(sender, "开始测试");
        waitFor(() -> field(sender, 1).getText().toString().matches("[0-9]{4}"));
        assertTrue(screen(sender).contains("配对码  " + field(sender, 1).getText()));
        MainActivity receiver = launch().get();
        choose(receiver, 2, "wss://127.0.0.1:" + relay.port + "/relay", field(sender, 1).getText().toString());
        tap(receiver, "开始测试");
        AppStart.run(6000);
        assertTrue(screen(receiver), screen(receiver).contains("双机测试运行中"));
        assertTrue(screen(sender), screen(sender).contains("双机测试运行中"));
        // The receiver shows the sender's encode rate (remote_sender) and the clock estimate.
        assertTrue(rate(screen(receiver), "编码 ") > 45);
        assertTrue(screen(receiver), rate(screen(receiver), "时钟估算：RTT ") >= 0);
        JSONObject received = stop(receiver);
        assertTrue(received.getLong("decoded_frames") > 100);
        assertTrue(received.getDouble("clock_rtt_ms") >= 0);
        assertTrue(received.getJSONObject("latency_ms").getInt("n") > 0);
        JSONObject sent = stop(sender);
        // The sender must have received keyframe requests from the receiver during the run.
        assertTrue(sent.getLong("keyframe_requests") > 0);
        assertTrue(sent.getDouble("local_preview_fps") > 0);
    }

    /**
     * "12" fails the local format check and only raises a toast; "0000" passes that check but the
     * pairing service refuses it, and start becomes enabled again.
     */
    @Test public void receiverRefusesMadeUpAndMalformedCodes() throws Exception {
        MainActivity app = launch().get();
        choose(app, 2, "127.0.0.1:" + relay.port, "12");
        tap(app, "开始测试");
        assertEquals("检查服务器地址、端口；接收端请输入4位纯数字配对码", ShadowToast.getTextOfLatestToast());
        field(app, 1).setText("0000");
        tap(app, "开始测试");
        waitFor(() -> screen(app).contains("无法开始：配对码无效"));
        assertTrue(AppStart.button(app, "开始测试").isEnabled());
    }

    /**
     * Loopback mode 3 runs once over UDP and once over WSS; only the WSS report must show
     * TCP_NODELAY on and a relay RTT.
     */
    @Test public void relayLoopOverUdpAndWss() throws Exception {
        for (String address : new String[]{"127.0.0.1:" + relay.port, "wss://127.0.0.1:" + relay.port + "/relay"}) {
            MainActivity app = launch().get();
            choose(app, 3, address, "");
            tap(app, "开始测试");
            AppStart.run(5000);
            assertTrue(screen(app), screen(app).contains("公网回环运行中"));
            JSONObject report = stop(app);
            assertTrue(report.getJSONObject("latency_ms").getInt("n") > 0);
            if (address.startsWith("wss")) assertTrue(report.getBoolean("tcp_nodelay") && report.getDouble("relay_rtt_ms") >= 0);
        }
    }

    /**
     * Uses a private relay so that killing it leaves the shared one running; the offline message
     * must appear and stopping must still yield a report.
     */
    @Test public void relayGoingDownShowsOfflineAndStops() throws Exception {
        Relay own = new Relay();
        MainActivity app = launch().get();
        choose(app, 3, "127.0.0.1:" + own.port, "");
        tap(app, "开始测试");
        AppStart.run(2500);
        own.process.destroy();
        waitFor(() -> screen(app).contains("中继未连通：检查网络 / UDP"));
        assertNotNull(stop(app));
    }

    /**
     * Export is refused while running; after stopping, the returned document Uri is wired to an
     * in-memory stream, and the bytes written to it must equal last-report.zip.
     */
    @Test public void exportIsRefusedWhileRunningThenCopiesTheReport() throws Exception {
        MainActivity app = launch().get();
        tap(app, "开始测试");
        AppStart.run(1000);
        AppStart.button(app, "导出报告").performClick();
        assertEquals("请先停止测试", ShadowToast.getTextOfLatestToast());
        stop(app);
        tap(app, "导出报告");
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri document = Uri.parse("content://documents/report.zip");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, copy);
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        waitFor(() -> "已导出 report.json 与 frames.csv".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "last-report.zip").toPath()), copy.toByteArray());
    }

    /**
     * The toggle swaps between the UDP and WSS addresses; copy with an empty code raises a toast
     * and with a code fills the clipboard; an address used in a run must still be there after
     * destroy and relaunch.
     */
    @Test public void relayAddressTogglesAndIsKeptAndCodeIsCopiedOrCleared() throws Exception {
        ActivityController<MainActivity> first = launch();
        MainActivity app = first.get();
        tap(app, "切换 UDP / WSS（443兼容）");
        assertEquals("203.0.113.10:39060", field(app, 0).getText().toString());
        tap(app, "切换 UDP / WSS（443兼容）");
        assertEquals("wss://relay-a.example/relay", field(app, 0).getText().toString());
        tap(app, "复制");
        assertEquals("发送端开始测试后自动生成4位配对码", ShadowToast.getTextOfLatestToast());
        field(app, 1).setText("4821");
        tap(app, "复制");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4821", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(app, "清空");
        assertEquals("", field(app, 1).getText().toString());
        field(app, 0).setText("127.0.0.1:" + relay.port);
        tap(app, "开始测试");
        AppStart.run(500);
        stop(app);
        first.pause().stop().destroy();
        assertEquals("127.0.0.1:" + relay.port, field(launch().get(), 0).getText().toString());
    }

    /**
     * Pausing must stop the run and save a report. After the report is deleted, a second run is
     * stopped by calling surfaceDestroyed on every registered holder callback; the report must be
     * written again and start must stay disabled without a surface.
     */
    @Test public void leavingForegroundOrLosingSurfaceStopsAndSaves() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity app = controller.get();
        tap(app, "开始测试");
        AppStart.run(1500);
        controller.pause();
        waitFor(() -> AppStart.button(app, "导出报告").isEnabled());
        assertTrue(screen(app).contains("已停止"));
        controller.resume();
        File report = new File(app.getFilesDir(), "last-report.zip");
        assertTrue(report.delete());
        tap(app, "开始测试");
        AppStart.run(1500);
        SurfaceView video = AppStart.views(app, SurfaceView.class).get(0);
        PhoneSurfaceView window = Shadow.extract(video);
        for (SurfaceHolder.Callback callback : window.window().getCallbacks()) callback.surfaceDestroyed(video.getHolder());
        waitFor(report::exists);
        AppStart.run(300);
        assertFalse(AppStart.button(app, "开始测试").isEnabled());
    }

    /**
     * Passes if destroying the activity while a start is still in progress throws nothing within 2
     * s.
     */
    @Test public void closingWhileAStartIsStillRunningDoesNotCrash() throws Exception {
        ActivityController<MainActivity> controller = launch();
        AppStart.button(controller.get(), "开始测试").performClick();
        controller.pause().stop().destroy();
        AppStart.run(2000);
    }

    private static ActivityController<MainActivity> launch() throws InterruptedException {
        // setup moves the activity through create, start and resume before the short pause.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.run(100);
        return controller;
    }

    private static void choose(MainActivity app, int mode, String address, String code) throws InterruptedException {
        AppStart.views(app, Spinner.class).get(0).setSelection(mode);
        field(app, 0).setText(address);
        field(app, 1).setText(code);
        AppStart.run(100);
    }

    /** Taps 停止, waits for the report and reads its report.json. */
    private static JSONObject stop(MainActivity app) throws Exception {
        // Export becomes enabled only once a report exists, which is why the helper waits on it.
        tap(app, "停止");
        waitFor(() -> AppStart.button(app, "导出报告").isEnabled());
        return new JSONObject(entry(app, "report.json"));
    }

    private static String entry(MainActivity app, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(app.getFilesDir(), "last-report.zip").toPath()))) {
            // getNextEntry moves the stream to each entry in turn, and readAllBytes reads only the
            // current entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().equals(name)) return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no " + name);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with AppStart.run(100) between checks, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) AppStart.run(100);
        assertTrue(condition.getAsBoolean());
    }

    private static String screen(MainActivity app) {
        StringBuilder out = new StringBuilder();
        // Button and EditText extend TextView, so the text includes labels and input fields as
        // well.
        for (TextView view : AppStart.views(app, TextView.class)) out.append(view.getText()).append('\n');
        return out.toString();
    }

    private static double rate(String screen, String label) {
        // Reads the number between the label and the next space: for "编码 59.8 fps" it returns
        // 59.8.
        int at = screen.indexOf(label) + label.length();
        return Double.parseDouble(screen.substring(at, screen.indexOf(' ', at)));
    }

    /**
     * Index 0 is the relay address field and index 1 the pairing code field, as the tests use
     * them.
     */
    private static EditText field(MainActivity app, int index) { return AppStart.views(app, EditText.class).get(index); }

    private static void tap(MainActivity app, String label) throws InterruptedException {
        AppStart.button(app, label).performClick();
        AppStart.run(100);
    }
}
