package cn.draretor.kaiyang.operations;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portal.PortalStub;

/** Starts the portal stand-in for each test, points the app at it and drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final LocalDate TODAY = LocalDate.now();
    protected PortalStub stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startPortal() throws Exception {
        stub = PortalStub.start(0);
        System.setProperty("kaiyang.portal", stub.base);
    }

    @After
    public void stopPortal() {
        if (controller != null) controller.pause().stop().destroy();
        stub.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches the app and logs in; returns when the home tab shows. */
    protected MainActivity logIn(String username) {
        launch();
        List<EditText> fields = all(root(), EditText.class);
        fields.get(0).setText(username);
        fields.get(1).setText("demo123");
        click("登录");
        awaitText("经营状态");
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void awaitText(String text) {
        await(text, () -> find(text) != null);
    }

    protected View root() {
        return activity.findViewById(android.R.id.content);
    }

    protected TextView find(String text) {
        return find(root(), text);
    }

    protected static TextView find(View root, String text) {
        for (TextView view : all(root, TextView.class)) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Clicks the view showing this text, or the nearest ancestor that takes the click. */
    protected void click(String text) {
        View view = find(text);
        assertNotNull("no view shows " + text, view);
        tap(view);
    }

    protected void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    protected Intent nextBrowserIntent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return intent;
    }

    /** Asks the stand-in for a user's dashboard, to compare with what the app shows. */
    protected JSONObject dashboard(String username, LocalDate from, LocalDate to) throws Exception {
        HttpURLConnection login = post(null, new JSONObject().put("action", "login").put("username", username).put("password", "demo123"));
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection c = post(cookie, new JSONObject().put("action", "dashboard").put("from", from.toString()).put("to", to.toString()));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getJSONObject("data");
    }

    private HttpURLConnection post(String cookie, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.base + "/index.php?page=api%2Foperations-mobile").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(UTF_8));
        }
        return c;
    }

    /** An address on this machine where nothing listens. */
    protected static String closedPortal() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
