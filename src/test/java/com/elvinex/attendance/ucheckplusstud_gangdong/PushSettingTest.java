/*
 * Drives the push notification settings screen under Robolectric against a stub university server
 * that is started before each test and stopped after it, with a registered student stored first.
 * The single test reads the ten switch states, toggles the first row by clicking the row and the
 * last by clicking its switch, and checks the spoken feedback. It then saves through a confirm
 * dialog and opens a fresh screen to see the saved states come back. The list helpers lay the
 * RecyclerView out at 1080 by 150 pixels so only some rows exist at a time, which is why each row
 * is scrolled into view before it is read.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.PushSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class PushSettingTest {
    /**
     * Created fresh in setUp and stopped in tearDown; every screen the test opens sends its
     * requests to it.
     */
    private UniversityServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Stores the first stub student as the logged-in user, so the screen's requests carry that
        // student's identity.
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheTenSwitchesTogglesSavesAfterConfirmAndCancelCloses() {
        PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        // The screen creates its own TextToSpeech; taking its shadow lets the test fire init by
        // hand and read back what was spoken.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init success is reported here by hand, before any toggle happens, so the later toggles
        // are spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        RecyclerView list = loadedList(activity);
        // Loaded state as one character per row: all ten on except the last.
        assertEquals("YYYYYYYYYN", switchStates(list));
        scrollTo(list, 0);
        assertEquals("출석 알림", ((TextView) row(list, 0).findViewById(R.id.push_setting_option_title_msg_tv)).getText().toString());

        // The list is shorter than its ten rows: rows are recycled while the user scrolls.
        row(list, 0).performClick();
        // After row 0 is shown, row 9 is outside the 150-pixel viewport and has no view holder
        // until it is scrolled in.
        scrollTo(list, 9);
        ((Switch) row(list, 9).findViewById(R.id.push_setting_option_switch)).performClick();
        scrollTo(list, 0);
        // Both toggle paths speak: the click on row 0 turned its switch off, and the click on row
        // 9's switch turned it on.
        assertEquals(Arrays.asList("출석 알림 설정을 껐습니다.", "기타 알림 설정을 켰습니다."), tts.getSpokenTextList());

        activity.findViewById(R.id.push_setting_save_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알림 설정을 저장하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save answer arrives asynchronously, so the test polls until the latest dialog shows
        // the saved message.
        TestSupport.waitUntil(() -> "알림 설정을 저장했습니다.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the reload both toggles are kept: position 0 went from Y to N and position 9 from
        // N to Y.
        assertEquals("NYYYYYYYYY", switchStates(loadedList(activity)));
        assertEquals(Arrays.asList("출석 알림 설정을 껐습니다.", "기타 알림 설정을 켰습니다.", "알림 설정을 저장하시겠습니까?",
                "알림 설정을 저장했습니다."), tts.getSpokenTextList());

        // A new activity instance loads from the server, so matching states show the change was
        // stored and not only held in the old screen.
        PushSettingActivity again = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        assertEquals("NYYYYYYYYY", switchStates(loadedList(again)));
        again.findViewById(R.id.push_setting_cancel_btn).performClick();
        // Cancel closes the screen; nothing further is sent or checked.
        assertTrue(again.isFinishing());
    }

    /** Waits for the loading dialog to close, then lays the list out shorter than its ten rows. */
    private static RecyclerView loadedList(PushSettingActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.qna_article_recycler_list);
        // Waits for both conditions, the loading dialog closed and the adapter holding ten items,
        // before any row is read.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getItemCount() == 10);
        layOut(list);
        return list;
    }

    /**
     * Exact 1080 by 150 measure specs followed by layout; RecyclerView only binds view holders
     * during layout, so every scroll must be followed by this call.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 150);
    }

    private static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layOut(list);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers scroll to it first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls down through the list, reading each switch as it comes into view. */
    private static String switchStates(RecyclerView list) {
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            scrollTo(list, i);
            // Appends Y for a checked switch and N otherwise, building strings such as
            // "YYYYYYYYYN".
            states.append(((Switch) row(list, i).findViewById(R.id.push_setting_option_switch)).isChecked() ? "Y" : "N");
        }
        return states.toString();
    }
}
