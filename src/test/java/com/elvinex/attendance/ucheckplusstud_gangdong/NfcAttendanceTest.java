/*
 * Follows an NFC tag from the launcher to an attendance result: IntroActivity receives a tag
 * intent, finishes, and hands the tag's id, text and NDEF type to NFCAttendanceActivity, which
 * records attendance against the stub server. tagIntent builds an NDEF-discovered intent for the
 * stub's seeded room tag. stateOnHome reads a lecture's attendance label from a home screen, using
 * helpers of AttendanceHomeTest. setUp stores a registered student, so the token stays valid until
 * a test replaces it.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.NFCAttendanceActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.UniversityServer;

/** J15: an NDEF tag starts the app, the intro hands it over, NFCAttendanceActivity attends. */
@RunWith(RobolectricTestRunner.class)
public class NfcAttendanceTest {
    /**
     * Started and seeded with a registered student before each test, and stopped after it.
     */
    private UniversityServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The NDEF_DISCOVERED intent of the seeded room's tag (type 2, a text record). */
    private static Intent tagIntent() {
        // Splits the colon-separated hex id into one byte per pair; for example 01:02:03:04 would
        // give the bytes 1, 2, 3 and 4, the reverse of the NFC_MAC text checked in the second
        // test.
        String[] hex = UniversityServer.NFC_TAG_MAC.split(":");
        byte[] id = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            id[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        // A single text record with language code "ko" carries the seeded tag text; the same
        // message goes into the tag's NDEF extras and into the intent's message array.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("ko", UniversityServer.NFC_TAG_TEXT));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // These extras make the tag look like a read-write NFC Forum type 2 tag with 144 bytes of
        // NDEF space. TYPE_2 is why the handed NFC_TYPE must equal NFC_FORUM_TYPE_2.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 144);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // A mock tag whose only technology is NDEF; the last argument is the service handle.
        Tag tag = Tag.createMockTag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    @Test
    public void roomTagAttendsTheCurrentLectureAndHomeShowsIt() {
        // The home screen has downloaded today's list before the tag.
        AttendanceCheckActivity before = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // The list is downloaded before the tag, so the later home screen can be compared with
        // this starting label.
        assertEquals("출석 : 미출결", stateOnHome(before));

        Intent discovered = tagIntent().setClass(TestSupport.context(), IntroActivity.class);
        // Only create runs: the hand-over and finish are expected during onCreate.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, discovered).create().get();

        assertTrue(intro.isFinishing());
        Intent handed = shadowOf(intro).getNextStartedActivity();
        assertNotNull(handed);
        assertEquals(NFCAttendanceActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals(UniversityServer.NFC_TAG_MAC, handed.getStringExtra("NFC_MAC"));
        assertEquals(UniversityServer.NFC_TAG_TEXT, handed.getStringExtra("NFC_TAG"));
        assertEquals(Ndef.NFC_FORUM_TYPE_2, handed.getStringExtra("NFC_TYPE"));

        NFCAttendanceActivity nfc = Robolectric.buildActivity(NFCAttendanceActivity.class, handed).setup().get();
        TextView lecture = nfc.findViewById(R.id.nfc_attendance_result_lecture_nm_tv);
        // The lecture name arrives over the network, so the test waits for it before reading the
        // result views.
        TestSupport.waitUntil(() -> lecture.getText().length() > 0);

        assertEquals(UniversityServer.LECTURE_NOW_NAME, lecture.getText().toString());
        TextView state = nfc.findViewById(R.id.nfc_attendance_result_state_tv);
        // The state must be either the on-time tag or the late tag. The regex joins the two
        // strings as alternatives, and the failure message shows the actual text.
        assertTrue(state.getText().toString(), state.getText().toString().matches(nfc.getString(R.string.lecture_attend_tag) + "|" + nfc.getString(R.string.lecture_late_tag)));
        TextView message = nfc.findViewById(R.id.nfc_attendance_result_message_tv);
        assertEquals(nfc.getString(R.string.success_attend), message.getText().toString().trim());

        AttendanceCheckActivity after = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // A fresh home screen must now show the same state as the result screen.
        assertEquals("출석 : " + state.getText(), stateOnHome(after));
    }

    @Test
    public void tagWithoutNdefIsHandedOnWithoutAType() {
        // A tag with only NFC-A technology and empty extras, delivered as TAG_DISCOVERED rather
        // than NDEF_DISCOVERED.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);
        Intent discovered = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .setClass(TestSupport.context(), IntroActivity.class);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, discovered).create().get();

        Intent handed = shadowOf(intro).getNextStartedActivity();
        assertEquals(NFCAttendanceActivity.class.getName(), handed.getComponent().getClassName());
        // The four id bytes come back as two-digit hex pairs joined by colons. With no NDEF
        // technology on the tag, no type is passed on.
        assertEquals("01:02:03:04", handed.getStringExtra("NFC_MAC"));
        assertNull(handed.getStringExtra("NFC_TYPE"));
    }

    /**
     * Reads the attendance label from the row of the lecture named LECTURE_NOW_NAME.
     */
    private static String stateOnHome(AttendanceCheckActivity home) {
        View row = AttendanceHomeTest.row(AttendanceHomeTest.openHome(home), UniversityServer.LECTURE_NOW_NAME);
        return ((TextView) row.findViewById(R.id.lecture_row_state_attend_tv)).getText().toString();
    }

    @Test
    public void newTagWithAnInvalidTokenSendsBackToRegistration() {
        Intent handed = new Intent(TestSupport.context(), NFCAttendanceActivity.class)
                .putExtra("NFC_MAC", UniversityServer.NFC_TAG_MAC).putExtra("NFC_TAG", UniversityServer.NFC_TAG_TEXT)
                .putExtra("NFC_TYPE", Ndef.NFC_FORUM_TYPE_2);
        ActivityController<NFCAttendanceActivity> controller = Robolectric.buildActivity(NFCAttendanceActivity.class, handed).setup();
        NFCAttendanceActivity nfc = controller.get();
        TextView lecture = nfc.findViewById(R.id.nfc_attendance_result_lecture_nm_tv);
        TestSupport.waitUntil(() -> lecture.getText().length() > 0);

        // The first delivery attended with the valid token; the token is then replaced and the
        // same intent is delivered again through onNewIntent.
        UserInformation.getInstance(nfc).setToken("expired");
        controller.newIntent(handed);
        TestSupport.waitUntil(nfc::isFinishing);

        Intent next = shadowOf(nfc).getNextStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        // Masks the flags so only NEW_TASK and CLEAR_TASK are compared, and both must be set; the
        // stored student name must also be cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("", UserInformation.getInstance(nfc).getStudentName());
    }
}
