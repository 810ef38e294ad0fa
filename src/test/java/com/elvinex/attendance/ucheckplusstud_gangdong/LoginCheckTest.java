/*
 * Exercises FingerPrintCheckActivity, the check between a registered student and the home screen,
 * along three routes: a fingerprint match, a code issued by the stub server, and a lock password
 * kept on the device. setUp stores a registered student and turns fingerprint use on, and each
 * test opens the activity through start with HOME as the next screen. The dialog helpers type into
 * and click views of the activity's dialog, then idle the main looper so posted work runs before
 * any assertion. A passed check is judged by assertOpenedHome: a started AttendanceCheckActivity
 * and a finishing check screen.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.FingerPrintCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.UniversityServer;

/** J3: the login check before home (fingerprint, server auth code, local lock password). */
@RunWith(RobolectricTestRunner.class)
public class LoginCheckTest {
    /**
     * The auth-code test asks this stub for the code it issued last; it is stopped after each
     * test.
     */
    private UniversityServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
        UniversityInformation.getInstance(TestSupport.context()).setFingerprintUseYN("Y");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The NEXT_ACTIVITY_ID extra "HOME" names the screen to open once the check passes; setup runs
     * create, start and resume before the activity is returned.
     */
    private static FingerPrintCheckActivity start() {
        Intent intent = new Intent(TestSupport.context(), FingerPrintCheckActivity.class).putExtra("NEXT_ACTIVITY_ID", "HOME");
        return Robolectric.buildActivity(FingerPrintCheckActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so this can be called only once per
     * activity.
     */
    private static void assertOpenedHome(FingerPrintCheckActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AttendanceCheckActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper runs whatever the click posted, so the next assertion sees its
     * effects.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The input panel counts as shown only while the request panel is gone as well, so a dialog
     * caught halfway between the two panels reads as not shown.
     */
    private static boolean inputPanelShown(Dialog dialog) {
        return dialog.findViewById(R.id.login_auth_input_dialog_ll).getVisibility() == View.VISIBLE
                && dialog.findViewById(R.id.login_auth_request_dialog_ll).getVisibility() == View.GONE;
    }

    private static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Registers a lock password in the registration panel; the dialog then shows its input panel. */
    private static void registerLockPassword(Dialog dialog, String password) {
        type(dialog, R.id.password_checking_input_et, password);
        type(dialog, R.id.password_checking_confirm_input_et, password);
        click(dialog, R.id.login_auth_request_btn);
    }

    @Test
    public void fingerprintMatchOpensHome() {
        // The shadow reports sensor hardware and one enrolled fingerprint, so the activity takes
        // the fingerprint route.
        ShadowFingerprintManager sensor = Shadow.extract(TestSupport.context().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        FingerPrintCheckActivity activity = start();
        // Fires the success callback; the idle that follows delivers it on the main looper before
        // the check.
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();

        assertOpenedHome(activity);
    }

    @Test
    public void serverAuthCodeRequestedRejectedWhenWrongThenAccepted() {
        // Turning auth codes on makes the dialog offer the server-code route.
        UniversityInformation.getInstance(TestSupport.context()).setAuthcodeUseYN("Y");
        FingerPrintCheckActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();

        click(dialog, R.id.login_auth_request_btn);
        // Confirms the alert shown after the request. The input panel is then awaited rather than
        // asserted, because the code request goes over the network.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> inputPanelShown(dialog));
        String issued = server.lastIssuedAuthCode();
        assertNotNull(issued);

        // Picks a code that surely differs from the issued one: if the stub issued 000000 the test
        // types 111111, otherwise it types 000000.
        type(dialog, R.id.login_auth_input_et, issued.equals("000000") ? "111111" : "000000");
        click(dialog, R.id.login_auth_login_btn);
        String incorrect = activity.getString(R.string.fingerprint_input_authcode_incorrect);
        TestSupport.waitUntil(() -> incorrect.equals(latestAlertMessage()));

        type(dialog, R.id.login_auth_input_et, issued);
        // Counts the request-queue threads before the correct login, so the last wait can see the
        // count drop once the dialog is dismissed.
        long running = TestSupport.volleyThreads();
        click(dialog, R.id.login_auth_login_btn);
        TestSupport.waitUntil(activity::isFinishing);
        assertOpenedHome(activity);
        // The dismissed dialog's request queue stops.
        TestSupport.waitUntil(() -> TestSupport.volleyThreads() < running);
    }

    @Test
    public void lockPasswordRegisteredAfterShortAndMismatchedTriesThenEntered() {
        FingerPrintCheckActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(inputPanelShown(dialog));

        // Five characters are too short and raise an alert, which is confirmed before the next
        // try.
        registerLockPassword(dialog, "12345");
        assertEquals(activity.getString(R.string.fingerprint_request_authcode_is_short), latestAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The two inputs differ only in the last character; this gives the mismatch toast and
        // leaves the registration panel up.
        type(dialog, R.id.password_checking_input_et, "a1b2c3");
        type(dialog, R.id.password_checking_confirm_input_et, "a1b2c4");
        click(dialog, R.id.login_auth_request_btn);
        assertEquals(activity.getString(R.string.fingerprint_request_authcode_is_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(inputPanelShown(dialog));

        registerLockPassword(dialog, "a1b2c3");
        assertTrue(inputPanelShown(dialog));

        // The next start opens the input panel at once, and the stored password lets the user in.
        FingerPrintCheckActivity next = start();
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(inputPanelShown(input));
        type(input, R.id.login_auth_input_et, "a1b2c3");
        click(input, R.id.login_auth_login_btn);
        assertOpenedHome(next);
    }

    @Test
    public void lockPasswordTimeoutClearsTheUserAndFinishes() {
        FingerPrintCheckActivity activity = start();
        registerLockPassword(ShadowDialog.getLatestDialog(), "654321");

        // Moves the main looper's clock forward 31 seconds with no input; the token must then be
        // empty, the activity finishing, and no screen started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertEquals("", UserInformation.getInstance(activity).getToken());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
