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

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class PushSettingTest {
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

    @Test
    public void showsTheTenSwitchesTogglesSavesAfterConfirmAndCancelCloses() {
        PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        RecyclerView list = loadedList(activity);
        assertEquals("YYYYYYYYYN", switchStates(list));
        assertEquals("출석 알림", ((TextView) row(list, 0).findViewById(R.id.push_setting_option_title_msg_tv)).getText().toString());

        row(list, 0).performClick();
        assertEquals("출석 알림 설정을 껐습니다.", tts.getLastSpokenText());
        ((Switch) row(list, 9).findViewById(R.id.push_setting_option_switch)).performClick();
        assertEquals("기타 알림 설정을 켰습니다.", tts.getLastSpokenText());

        activity.findViewById(R.id.push_setting_save_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알림 설정을 저장하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "알림 설정을 저장했습니다.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("NYYYYYYYYY", switchStates(loadedList(activity)));

        PushSettingActivity again = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        assertEquals("NYYYYYYYYY", switchStates(loadedList(again)));
        again.findViewById(R.id.push_setting_cancel_btn).performClick();
        assertTrue(again.isFinishing());
    }

    /** Waits for the loading dialog to close, then lays the list out so that all ten rows bind. */
    private static RecyclerView loadedList(PushSettingActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.qna_article_recycler_list);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getItemCount() == 10);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String switchStates(RecyclerView list) {
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            states.append(((Switch) row(list, i).findViewById(R.id.push_setting_option_switch)).isChecked() ? "Y" : "N");
        }
        return states.toString();
    }
}
