package com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog;

import android.app.Dialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * Each instance builds its own Volley RequestQueue, stopped while the dialog is dismissed and
 * started again when it is shown. Requests get a 10-second timeout per attempt, plus Volley's
 * default retry count and backoff multiplier.
 */
public class BaseRequestableDialog extends Dialog {
    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;
    protected final int SOCKET_TIMEOUT = 10 * 1000;

    public BaseRequestableDialog(Context context) {
        super(context);

        mRequestQueue = Volley.newRequestQueue(getContext());
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRequestQueue.start();
    }

    @Override
    protected void onStop() {
        mRequestQueue.stop();
        super.onStop();
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public RetryPolicy getRequestPolicy() {
        return mPolicy;
    }
}
