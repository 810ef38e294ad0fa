package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.os.Bundle;

// SKELETON: to be written (see the job issues)
public class NoticeDetailActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
