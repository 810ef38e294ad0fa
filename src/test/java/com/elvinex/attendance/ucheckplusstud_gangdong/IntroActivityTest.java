package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private UniversityServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.bluetoothOn();
        Application app = (Application) TestSupport.context();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstRunStoresTheSampleUniversityAndOpensHome() {
        UniversityInformation.getInstance(TestSupport.context()).clearData();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AttendanceCheckActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SAMPLE", UniversityInformation.getInstance(TestSupport.context()).getUniversityCode());
    }
}
