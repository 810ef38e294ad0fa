/*
 * Drives IntroActivity under Robolectric against the stub UniversityServer and checks where the
 * launcher sends the user: to the home screen, to registration, or to a network-failure dialog.
 * setUp starts the server, switches Bluetooth on through TestSupport and grants four runtime
 * permissions, and tearDown stops the server again. Most tests first store a registered student
 * through TestSupport, then build the activity and read either the next started intent or the
 * latest alert dialog. Stored university and user values are read back through the
 * UniversityInformation and UserInformation singletons.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import stubs.UniversityServer;

/**
 * J1: start-up and routing from the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Started in setUp and stopped in tearDown; tests hand it to TestSupport when storing a user,
     * and one test stops it early so the refresh fails.
     */
    private UniversityServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.bluetoothOn();
        Application app = (Application) TestSupport.context();
        // Only the permissions test takes one of these back, READ_PHONE_STATE, to bring up the
        // introduction panel.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the intro has started another activity and returns that activity's class name.
     * The one-element array lets the lambda keep the intent, because a captured local must be
     * effectively final. getNextStartedActivity also removes the intent it returns, so a later
     * call sees only starts that came after it.
     */
    private static String waitForNextActivity(IntroActivity intro) {
        final Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void firstRunStoresTheSampleUniversityAndOpensHome() {
        // Clearing the university data makes this a first run, after which the sample code and URL
        // are expected to be stored.
        UniversityInformation.getInstance(TestSupport.context()).clearData();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        assertEquals(AttendanceCheckActivity.class.getName(), waitForNextActivity(intro));
        assertEquals("SAMPLE", UniversityInformation.getInstance(TestSupport.context()).getUniversityCode());
        assertEquals("https://attendance.example/app", UniversityInformation.getInstance(TestSupport.context()).getUniversityUrl());
    }

    @Test
    public void permissionsExplainedRequestedAndGrantedStartOnce() throws Exception {
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
        // Denying the phone-state permission makes the intro show its permission introduction
        // panel instead of routing at once.
        shadowOf((Application) TestSupport.context()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.runtime_permission_introduce_ll).getVisibility());

        intro.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        // The request shows up as a started activity with the request-permissions action; reading
        // it here also consumes it, so the final null check sees only later starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
        // The system's permission screen pauses the intro; it resumes after the user grants.
        controller.pause();
        shadowOf((Application) TestSupport.context()).grantPermissions(request.requestedPermissions);
        // A new int array holds only zeros, and zero is PackageManager.PERMISSION_GRANTED, so
        // every requested permission is reported as granted.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        controller.resume();

        assertEquals(AttendanceCheckActivity.class.getName(), waitForNextActivity(intro));
        // Two more seconds pass with no further start, which shows the grant callback and the
        // resume together open home only once.
        long settled = System.currentTimeMillis() + 2000;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void refreshAnswerThatIsNoJsonShowsTheNetworkFailureDialog() throws Exception {
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
        // A second server answers with status 200 and an HTML body, so the refresh gets a reply
        // that is not JSON; finally stops it even when an assertion fails.
        HttpServer other = TestSupport.serve(200, "<html>점검 중</html>", new CountDownLatch(0));
        try {
            Robolectric.buildActivity(IntroActivity.class).setup();
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(TestSupport.context().getString(R.string.error_cont_ignore),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void routesByUserAndToken() throws Exception {
        // No user has been stored yet in this test, so the intro routes to registration.
        IntroActivity noUser = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(RegistStudActivity.class.getName(), waitForNextActivity(noUser));

        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
        IntroActivity registered = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(AttendanceCheckActivity.class.getName(), waitForNextActivity(registered));

        // A token the stub never issued must send the user back to registration, and the stored
        // token is expected to be cleared to an empty string.
        UserInformation.getInstance(TestSupport.context()).setToken("not-issued-by-the-server");
        IntroActivity invalid = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(RegistStudActivity.class.getName(), waitForNextActivity(invalid));
        assertEquals("", UserInformation.getInstance(TestSupport.context()).getToken());
    }

    @Test
    public void networkFailureDialogRetriesTheRefresh() throws Exception {
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
        // Stopping the stub before the intro starts makes the refresh request fail.
        server.stop();

        Robolectric.buildActivity(IntroActivity.class).setup();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestSupport.context().getString(R.string.error_cont_ignore), shadowOf(first).getMessage().toString());

        // The neutral button retries. Because the stub is still down, the retry is expected to
        // fail again and show a second dialog, different from the first and still showing.
        first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(second);
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }
}
