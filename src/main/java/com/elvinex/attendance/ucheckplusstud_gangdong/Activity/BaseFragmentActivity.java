/*
 * Every screen derives from this class. onCreate creates a TextToSpeech engine, and the overridden
 * setContentView nests the subclass layout inside base_drawer_layout and wires the menu button,
 * the title bar and a four-entry drawer menu. say holds one text until the engine's init callback
 * marks it ready, and speaks immediately after that. setBlueTitleBarText and disableDrawer act on
 * views found by setContentView, so they do nothing if called before it.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.DrawerListAdapter;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_DrawerList.DrawerMenuItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_DrawerList.ItemDrawerMenuItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 모든 화면의 기반: 파란 타이틀바와 드로어 메뉴로 화면 레이아웃을 감싸고, 음성 안내(TTS)를 제공한다.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private TextToSpeech mTts;
    /**
     * Set only by a successful init; until then say only stores its text.
     */
    private boolean mTtsReady;
    /**
     * Holds a single text: a later say before init replaces an earlier one, so only the last is
     * spoken.
     */
    private String mPendingSpeech;

    private DrawerLayout mDrawerLayout;
    private TextView mBlueTitleBarTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // On success the language is set before ready is marked, and the pending text
                    // is spoken once and then cleared.
                    mTts.setLanguage(Locale.KOREAN);
                    mTtsReady = true;
                    if (mPendingSpeech != null) {
                        say(mPendingSpeech);
                        mPendingSpeech = null;
                    }
                } else {
                    // After a failed init mTtsReady stays false, so each later say only replaces
                    // the pending text and nothing is spoken.
                    ULog.e("TTS 초기화 실패");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mTts != null) {
            // Releases the engine created in onCreate.
            mTts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * 음성 안내, TTS가 준비되기 전의 안내는 준비되면 읽는다.
     */
    public void say(String text) {
        if (!mTtsReady) {
            mPendingSpeech = text;
            return;
        }
        // QUEUE_FLUSH stops any speech in progress, so each say cuts off the previous one.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "say");
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.base_drawer_layout);
        ViewGroup content = (ViewGroup) findViewById(R.id.base_content_fl);
        // The subclass layout is inflated into base_content_fl and attached there, rather than set
        // as the window content.
        getLayoutInflater().inflate(layoutResID, content, true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.base_drawer_layout);
        mBlueTitleBarTv = (TextView) findViewById(R.id.base_blue_title_tv);
        findViewById(R.id.base_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        ArrayList<DrawerMenuItem> menuItems = new ArrayList<>();
        menuItems.add(new ItemDrawerMenuItem(getString(R.string.menu_attendance), AttendanceCheckActivity.class));
        menuItems.add(new ItemDrawerMenuItem(getString(R.string.its_notice_list_tag), NoticeActivity.class));
        menuItems.add(new ItemDrawerMenuItem(getString(R.string.menu_push_setting), PushSettingActivity.class));
        menuItems.add(new ItemDrawerMenuItem(getString(R.string.menu_qna_write), QnaBoardWriteActivity.class));
        DrawerListAdapter adapter = new DrawerListAdapter(menuItems, this);
        adapter.setOnDrawerListEventListener(new DrawerListAdapter.OnDrawerListEventListener() {
            @Override
            public void onListItemSelected(int position, int type, DrawerMenuItem selectedList) {
                mDrawerLayout.closeDrawers();
                // Every entry added above is an ItemDrawerMenuItem, so the cast holds.
                Class<?> target = ((ItemDrawerMenuItem) selectedList).targetActivity;
                say(((ItemDrawerMenuItem) selectedList).itemName);
                // Choosing the entry for the current screen only closes the drawer and speaks; no
                // new activity starts.
                if (!target.isInstance(BaseFragmentActivity.this)) {
                    Intent intent = new Intent(BaseFragmentActivity.this, target);
                    // CLEAR_TOP with SINGLE_TOP reuses a copy of the target already in the back
                    // stack, finishing the screens above it and delivering the intent to that
                    // copy, instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.base_drawer_list_rv);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(adapter);
    }

    /**
     * 파란 타이틀바의 제목
     */
    public void setBlueTitleBarText(String text) {
        if (mBlueTitleBarTv != null) {
            mBlueTitleBarTv.setText(text);
        }
    }

    /**
     * 드로어 메뉴와 타이틀바를 쓰지 않는 화면 (인트로 등)
     */
    public void disableDrawer() {
        if (mDrawerLayout != null) {
            // Locked closed, the drawer cannot be opened by a swipe either.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.base_title_bar_rl).setVisibility(View.GONE);
        }
    }
}
