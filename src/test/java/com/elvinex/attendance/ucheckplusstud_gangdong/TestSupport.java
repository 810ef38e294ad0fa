package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.UniversityServer;

/**
 * Shared setup for the job tests: the stub server, the stored university and user, and waiting
 * on Volley answers (Robolectric's main looper is paused).
 */
public final class TestSupport {
    private TestSupport() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh, freshly seeded server, stores it as the university's URL and routes the
     * time server's host through it as an HTTP proxy; the phone gets its Android id and a time
     * zone where it is midday.
     */
    public static UniversityServer startServer() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        UniversityServer.useMiddayTimeZone();
        UniversityServer server = UniversityServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        storeUniversity(server.universityUrl());
        return server;
    }

    public static void storeUniversity(String url) {
        UniversityInformation info = UniversityInformation.getInstance(context());
        info.setUniversityCode(UniversityServer.UNIVERSITY_CODE);
        info.setUniversityName("샘플대학교");
        info.setUniversityUrl(url);
        info.setFingerprintUseYN("N");
        info.setAuthcodeUseYN("N");
    }

    /**
     * Stores as the university's URL a server that answers every call with the given status and
     * body once the gate is open; the caller stops it.
     */
    public static HttpServer serve(int status, String body, CountDownLatch gate) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        storeUniversity("http://127.0.0.1:" + server.getAddress().getPort() + "/app");
        return server;
    }

    /**
     * Registers a seeded student on the server and stores the user as the app does.
     */
    public static void storeRegisteredUser(UniversityServer server, String id, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.universityUrl() + "/sacApp2/registStud.do").openConnection();
        connection.setDoOutput(true);
        String body = "user_id=" + URLEncoder.encode(id, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&mobile_addr=test&is_rooted=N&locale=ko";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String response;
        try (InputStream in = connection.getInputStream()) {
            response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject value = new JSONObject(response).getJSONObject("value");
        UserInformation user = UserInformation.getInstance(context());
        user.setToken(value.getString("token"));
        user.setUserID(value.getString("user_id"));
        user.setsNumber(value.getString("user_no"));
        user.setStudentName(value.getString("user_nm"));
    }

    /**
     * Idles the main looper until the condition holds (Volley answers arrive on other threads);
     * the looper's clock moves on with real time, so delayed messages run as on a phone.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Live Volley dispatcher threads: each running request queue has its own until it is stopped. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /**
     * Bluetooth on, with the LE feature, as a phone that can scan for beacons.
     */
    public static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return adapter;
    }
}
