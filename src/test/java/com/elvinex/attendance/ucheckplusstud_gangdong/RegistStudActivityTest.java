/*
 * Covers student registration against the stub university server, which is started fresh and
 * stopped for each test. submit fills the number and password fields and presses the register
 * button. A successful registration stores the user and starts IntroActivity, which is then built
 * from that intent with Bluetooth on and permissions granted, to show the normal start reaching
 * AttendanceCheckActivity. A blank password or a wrong one starts nothing and leaves the token
 * empty.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.UniversityServer;

/**
 * J2: student registration.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistStudActivityTest {
    private UniversityServer server;
    /**
     * Built in setUp with no user stored, so each test starts on an unregistered registration
     * screen.
     */
    private RegistStudActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(RegistStudActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String number, String password) {
        ((EditText) activity.findViewById(R.id.regist_stud_number_et)).setText(number);
        ((EditText) activity.findViewById(R.id.regist_stud_password_et)).setText(password);
        activity.findViewById(R.id.regist_stud_btn).performClick();
    }

    @Test
    public void registeringStoresTheUserAndRestartsFromIntro() {
        submit(UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);

        // A one-element array lets the lambda store the intent it finds, since local variables
        // captured by a lambda must be effectively final.
        final Intent[] next = new Intent[1];
        // Registration is answered asynchronously, so the test polls until the next activity has
        // been started.
        TestSupport.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(IntroActivity.class.getName(), next[0].getComponent().getClassName());
        UserInformation user = UserInformation.getInstance(activity);
        assertEquals(UniversityServer.STUDENT1_ID, user.getsNumber());
        assertEquals(UniversityServer.STUDENT1_NAME, user.getStudentName());

        // The normal start runs again and reaches the home screen with the new user.
        TestSupport.bluetoothOn();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The intro is built from the intent registration started, as the system would do.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next[0]).setup().get();
        TestSupport.waitUntil(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null);
        assertEquals(AttendanceCheckActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void emptyFieldSendsNothingAndWrongPasswordShowsTheServerError() {
        submit(UniversityServer.STUDENT1_ID, "");
        // The empty field is caught before any request is sent, so the toast is checked at once
        // with no wait.
        assertEquals(activity.getString(R.string.regist_stud_input_empty), ShadowToast.getTextOfLatestToast());

        submit(UniversityServer.STUDENT1_ID, "wrong-password");
        String expected = activity.getString(R.string.error_api_login_failed);
        // A wrong password does reach the server, so the error toast is polled for.
        TestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login leaves the stored token as an empty string.
        assertEquals("", UserInformation.getInstance(activity).getToken());
    }
}
