/*
 * Runs MainActivity under Robolectric and plays both the person and the system around it. It sets
 * the spinners, text fields and preview box from -D properties by their order on screen, and taps
 * buttons by their labels. It prints the screen figures once a second, then stops the test and can
 * export the report.
 */
package cn.draridex.videolink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.draridex.videolink.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app on this machine, where Robolectric is its host (Android's part, not the
 * app's code). It launches MainActivity, lets the window system create the video surface, and
 * does the user's and the host's part. Choices come as -D properties: mode (0-3), source (0 GPU,
 * 1 camera), relay, code, preview (true/false), seconds (10), export (a file). With none, it
 * prints the main screen and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        run(300);
        String[] choices = {"mode", "source", "relay", "code", "preview", "seconds", "export"};
        boolean chosen = false;
        for (String choice : choices) chosen |= System.getProperty(choice) != null;
        if (!chosen) {
            List<String> lines = new ArrayList<>();
            screen(app.getWindow().getDecorView(), lines);
            lines.forEach(System.out::println);
            controller.pause().stop().destroy();
            return;
        }
        List<Spinner> spinners = views(app, Spinner.class);
        List<EditText> fields = views(app, EditText.class);
        if (System.getProperty("mode") != null) spinners.get(0).setSelection(Integer.parseInt(System.getProperty("mode")));
        if (System.getProperty("source") != null) spinners.get(1).setSelection(Integer.parseInt(System.getProperty("source")));
        if (System.getProperty("relay") != null) fields.get(0).setText(System.getProperty("relay"));
        if (System.getProperty("code") != null) fields.get(1).setText(System.getProperty("code"));
        if (System.getProperty("preview") != null) views(app, CheckBox.class).get(1).setChecked(Boolean.parseBoolean(System.getProperty("preview")));
        run(200);
        tap(app, "开始测试");
        run(200);
        ShadowActivity activity = shadowOf(app);
        if (activity.getLastRequestedPermission() != null) {
            // Android would show a permission dialog and call onRequestPermissionsResult itself.
            // Here CAMERA is granted in the shadow and the callback is called directly with a
            // granted result, and CAMERA is passed whatever permission was asked for.
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            app.onRequestPermissionsResult(activity.getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
        for (int second = 1; second <= seconds; second++) {
            run(1000);
            System.out.println("[" + second + "s] " + figures(app));
        }
        tap(app, "停止");
        for (int i = 0; i < 50 && !button(app, "开始测试").isEnabled() && !button(app, "导出报告").isEnabled(); i++) run(100);
        File report = new File(app.getFilesDir(), "last-report.zip");
        System.out.println("final: " + figures(app).split(" \\| ")[0]);
        System.out.println("report: " + report + (report.exists() ? " (" + report.length() + " bytes)" : " (none)"));
        String export = System.getProperty("export");
        if (export != null) {
            tap(app, "导出报告");
            Intent picker = activity.getNextStartedActivityForResult().intent;
            // There is no document provider chosen by the user. The picker is answered with a
            // made-up content Uri named after the picker's suggested title, and the shadow
            // resolver maps that Uri's output stream to the export file.
            Uri document = Uri.parse("content://documents/" + picker.getStringExtra(Intent.EXTRA_TITLE));
            shadowOf(app.getContentResolver()).registerOutputStream(document, new FileOutputStream(export));
            activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
            run(1000);
            System.out.println("export: " + ShadowToast.getTextOfLatestToast() + " -> " + export);
        }
        controller.pause().stop().destroy();
        run(300);
    }

    /** Keeps the main looper running in real time. */
    public static void run(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) {
            DeviceClock.sync();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * The state line, the pairing line when shown, the big latency and the rates, as the screen
     * shows them below the action buttons.
     */
    private static String figures(Activity app) {
        List<TextView> texts = views(app, TextView.class);
        int state = texts.indexOf(button(app, "导出报告")) + 1;
        StringBuilder line = new StringBuilder(texts.get(state).getText());
        if (texts.get(state + 1).getVisibility() == View.VISIBLE) line.append(" | ").append(texts.get(state + 1).getText());
        String latency = "—", rates = "—";
        for (TextView view : texts.subList(state + 2, texts.size())) {
            String shown = view.getText().toString();
            if (latency.equals("—") && shown.endsWith(" ms")) latency = shown;
            if (rates.equals("—") && (shown.startsWith("输入回调") || shown.contains(" · 输入 "))) rates = shown.replace('\n', ' ');
        }
        return line + " | " + latency + " | " + rates;
    }

    private static void tap(Activity app, String label) { button(app, label).performClick(); }

    public static Button button(Activity app, String label) {
        for (Button button : views(app, Button.class)) if (button.getText().toString().equals(label)) return button;
        throw new IllegalStateException("no button " + label);
    }

    public static <T extends View> List<T> views(Activity app, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(app.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    private static void screen(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) lines.add("[" + ((Spinner) view).getSelectedItem() + " ▾]");
        else if (view instanceof EditText) lines.add("[" + ((EditText) view).getText() + (((EditText) view).getText().length() == 0 ? "(" + ((EditText) view).getHint() + ")" : "") + "]");
        else if (view instanceof CheckBox) lines.add((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
        else if (view instanceof Button) lines.add("<" + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)") + ">");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) lines.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup && !(view instanceof Spinner)) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i), lines);
    }
}
