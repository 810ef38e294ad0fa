/*
 * Checks on the registration screen that the title bar shows and speaks the screen's title once
 * text-to-speech is ready, and that the drawer's second row starts the notice screen and speaks
 * that screen's tag.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.NoticeActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * J16: the blue title bar, the drawer menu and spoken feedback around a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    @Test
    public void drawerRowOpensTheNoticeScreenAndSpeaksIt() {
        RegistStudActivity activity = Robolectric.buildActivity(RegistStudActivity.class).setup().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The speech engine is reported ready by hand, after which the title is spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(activity.getString(R.string.regist_stud_title), tts.getLastSpokenText());
        assertEquals(activity.getString(R.string.regist_stud_title),
                ((TextView) activity.findViewById(R.id.base_blue_title_tv)).getText().toString());

        activity.findViewById(R.id.base_menu_btn).performClick();
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.base_drawer_list_rv);
        // The RecyclerView is measured and laid out by hand so its rows exist as children before
        // one is clicked.
        menu.measure(0, 0);
        menu.layout(0, 0, 480, 800);
        // Child 1 is the drawer's second row, the one leading to the notice screen.
        menu.getChildAt(1).findViewById(R.id.item_row_ll).performClick();

        assertEquals(NoticeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.its_notice_list_tag), tts.getLastSpokenText());
    }
}
