/*
 * main starts the stub server, passes its URL to the test through system properties, and runs the
 * one test, launch, with JUnitCore under the Robolectric runner. launch prepares the emulated
 * phone and then loops. Each round builds the activity named by the current intent and lets it
 * settle. It then answers a visible permission prompt or fills the registration form once, prints
 * the screen and takes the next started intent. The loop ends when a screen starts nothing within
 * SETTLE_MS or after ten screens, and saveScreen draws the last one.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.UniversityServer;

/**
 * Starts the app on this machine: the university's server (stubs/UniversityServer) on a free
 * port, a phone under Robolectric with Bluetooth on and the university's URL set to that server,
 * then IntroActivity as the launcher starts it. Each activity that a screen starts is started in
 * turn; the texts of every screen reached are printed and a PNG of the last one is saved as
 * target/last-screen.png. With -Drun.user and -Drun.password the registration form is filled in.
 * Run: mvn -q -B test-compile exec:exec@run-app [-Drun.user=20190001 -Drun.password=pass1234]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    /**
     * Real milliseconds settle waits for a screen to start another activity before treating it as
     * quiet; this also bounds how long a network answer may take to arrive.
     */
    private static final long SETTLE_MS = 4000;

    public static void main(String[] args) {
        UniversityServer.useMiddayTimeZone();
        UniversityServer server = UniversityServer.start(0);
        System.out.println("서버: " + server.universityUrl());
        // System properties rather than fields carry the URL into launch, since JUnitCore runs the
        // test in a new instance created by the Robolectric runner.
        System.setProperty("launch.url", server.universityUrl());
        // The time server's host goes to the stub too (127.* itself stays direct).
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is the stub's own port, so plain-HTTP requests to other hosts reach the
        // stub.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Result result = JUnitCore.runClasses(LaunchApp.class);
        // Each failure's stack trace is printed; the exit code below is 0 only if launch passed.
        result.getFailures().forEach(failure -> System.out.println("실행 실패: " + failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the device look the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is reported as on and enabled, and BLE is declared as a system feature, so
        // screens that check for them find both.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        UniversityInformation university = UniversityInformation.getInstance(app);
        // The university settings are stored before IntroActivity is created, so the app reads the
        // stub's URL. Authcode N sends FingerPrintCheckActivity, when it finds no usable
        // fingerprint sensor, to the lock-password dialog.
        university.setUniversityCode(UniversityServer.UNIVERSITY_CODE);
        university.setUniversityName("샘플대학교");
        university.setUniversityUrl(System.getProperty("launch.url"));
        university.setFingerprintUseYN("N");
        university.setAuthcodeUseYN("N");

        // The same intent the launcher would send, with an explicit class so the first round can
        // read its component.
        Intent next = new Intent(Intent.ACTION_MAIN).setClass(app, IntroActivity.class).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity last = null;
        boolean registered = false;
        // Ten screens is a hard upper bound, so two screens that start each other cannot loop
        // forever.
        for (int screens = 0; next != null && screens < 10; screens++) {
            // The component is never null here: the first intent sets it with setClass, and settle
            // only returns intents that have one.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).create();
            // An activity that finishes in onCreate, for example one that forwards at once, is not
            // taken further through start, resume and visible.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            Activity activity = controller.get();
            // This is the last TextToSpeech created in the process, which may belong to an earlier
            // screen if this one created none.
            ShadowTextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null
                    : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            if (tts != null) {
                // The init listener is called by hand with SUCCESS, so BaseFragmentActivity marks
                // TTS ready and speaks any pending text, which print can then show.
                tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            next = settle(activity);
            // This applies only when nothing was started and the permission intro panel is
            // visible; the screen is printed before the tap so both states appear.
            if (next == null && activity.findViewById(R.id.runtime_permission_introduce_ll) != null
                    && activity.findViewById(R.id.runtime_permission_introduce_ll).getVisibility() == View.VISIBLE) {
                print(activity, tts);
                // The intent started after the permissions are granted, or null, becomes next.
                next = grantRequestedPermissions(activity);
            }
            // The form is filled at most once per run and only when run.user is given; a missing
            // run.password is null, which setText shows as an empty field.
            if (next == null && activity instanceof RegistStudActivity && !registered && System.getProperty("run.user", "").length() > 0) {
                registered = true;
                print(activity, tts);
                ((EditText) activity.findViewById(R.id.regist_stud_number_et)).setText(System.getProperty("run.user"));
                ((EditText) activity.findViewById(R.id.regist_stud_password_et)).setText(System.getProperty("run.password"));
                activity.findViewById(R.id.regist_stud_btn).performClick();
                // The registration answer comes from the stub, so settle runs again to catch the
                // screen it leads to.
                next = settle(activity);
            }
            print(activity, tts);
            last = activity;
        }
        // last is never null here, because next starts non-null and the loop runs at least once.
        saveScreen(last, new File("target/last-screen.png"));
    }

    /**
     * Lets the screen work (its looper, network answers) until it starts another activity or
     * goes quiet.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        // The deadline is wall-clock time. Each round advances the main looper by 50 ms of
        // emulated time and then sleeps 50 ms of real time, so work on other threads, such as
        // network replies, can post back.
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Started activities of the whole app; the permission request's system screen has no
            // component of this app and is answered by grantRequestedPermissions.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Intents without a component are consumed and dropped; the first one with a
                // component ends settle at once.
                if (started.getComponent() != null) {
                    return started;
                }
            }
            Thread.sleep(50);
        }
        // null means the screen stayed quiet for SETTLE_MS.
        return null;
    }

    /**
     * The user taps the permission button and allows what the system asks for.
     */
    private static Intent grantRequestedPermissions(Activity activity) throws InterruptedException {
        // The tap makes the activity request permissions; with no request recorded, null is
        // returned and the loop carries on from this screen.
        System.out.println("[사용자] 권한 허용하기 버튼을 누르고 요청된 권한을 허용함");
        activity.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return null;
        }
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted. Granting them on the shadow application first makes
        // later permission checks agree.
        int[] results = new int[request.requestedPermissions.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The result callback may start the next screen, which settle then returns.
        return settle(activity);
    }

    private static void print(Activity activity, ShadowTextToSpeech tts) {
        System.out.println();
        // A finishing screen is marked, so its printed texts are known to belong to a screen
        // already leaving.
        System.out.println("===== 화면: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (종료됨)" : ""));
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.print(texts);
        // The latest dialog and toast are the ones shown most recently in the run, not only by
        // this screen; a dialog is printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder dialogTexts = new StringBuilder();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.print("  [대화상자]\n" + dialogTexts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  [토스트] " + ShadowToast.getTextOfLatestToast());
        }
        // Only the last spoken text is shown, so earlier speech on the same screen is not printed.
        if (tts != null && tts.getLastSpokenText() != null) {
            System.out.println("  [음성] " + tts.getLastSpokenText());
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty field prints its hint in parentheses; a multi-line text such as A\nB prints
            // as "  A / B" on one line.
            if (text.length() == 0 && textView.getHint() != null) {
                out.append("  (").append(textView.getHint()).append(")\n");
            } else if (text.length() > 0) {
                out.append("  ").append(text.toString().replace("\n", " / ")).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has size zero, so 480 by 800 is used. Measuring exactly
        // and laying out at that size gives every view its bounds before drawing.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println();
        System.out.println("마지막 화면 저장: " + file.getAbsolutePath());
    }
}
