/*
 * A base for fragments: it gives each one a Volley request queue and a shared retry policy, and a
 * say method that forwards text to a hosting BaseFragmentActivity to be spoken.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

/**
 * Each fragment builds its own Volley request queue in onCreate and stops it in onDestroy.
 */
public class BaseFragment extends Fragment {

    protected RequestQueue mRequestQueue;
    protected final int SOCKET_TIMEOUT = 10*1000;
    protected RetryPolicy mPolicy;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestQueue = Volley.newRequestQueue(getContext());
        // Ten-second timeout, one retry and a backoff multiplier of 1.0, so the retry also waits
        // 10 seconds.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f);
    }

    @Override
    public void onDestroy() {
        // The queue is stopped before the superclass teardown, so no queued request starts after
        // this point.
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Does nothing when the host is not a BaseFragmentActivity or the fragment is not added; any
     * exception is only logged.
     */
    protected void say(String text) {
        try {
            if(getActivity() instanceof BaseFragmentActivity) {
                if (isAdded()) {
                    ((BaseFragmentActivity) getActivity()).say(text);
                }
            }
        } catch (Exception e) {
            ULog.e("TTS Error");
        }
    }
}
