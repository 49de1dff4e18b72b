/*
 * Base class for the Robolectric tests. Before each test it starts a PortalStub and puts the
 * stub's base address in the kaiyang.portal system property. After each test it tears down any
 * launched activity and then stops the stub. Tests call launch or logIn first, because the view
 * helpers all search from the launched activity's content view. Views are found by their exact
 * text through a depth-first walk of the view tree, and asynchronous work is awaited by running
 * the main looper while polling a condition. dashboard talks to the stub directly over HTTP, so a
 * test can compare the screen with the data the app should have received.
 */
package cn.draretor.kaiyang.operations;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalStub;

/** Starts the portal stand-in for each test, points the app at it and drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Read once when the class loads, so every test in a run agrees on which date is today when it
     * builds expected ranges.
     */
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
        // controller stays null when a test never launched an activity.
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
        // Reuses the current activity only when it already shows the login heading; otherwise a
        // fresh one is launched.
        if (activity == null || find("登录云帆后台账号") == null) launch();
        // The login form's first EditText is the username and the second is the password.
        List<EditText> fields = all(root(), EditText.class);
        fields.get(0).setText(username);
        fields.get(1).setText("demo123");
        click("登录");
        awaitText("首页");
        return activity;
    }

    /** The app's session preferences. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("kaiyang_v2", Context.MODE_PRIVATE);
    }

    protected void idle() {
        // Runs every task queued on the main looper, including results that worker threads have
        // already posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void await(String what, BooleanSupplier condition) {
        // Polls for up to ten seconds and idles the looper before each check, so posted results
        // are applied first. On timeout the failure message lists every text on screen.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " on " + texts());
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

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(root(), TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    protected View root() {
        return activity.findViewById(android.R.id.content);
    }

    protected TextView find(String text) {
        return find(root(), text);
    }

    protected static TextView find(View root, String text) {
        // Exact text match. The first hit in tree order wins, so a label that appears twice
        // resolves to the earlier view.
        for (TextView view : all(root, TextView.class)) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: a view comes before its children, and children follow in index order.
        // position, title and tab rely on this order.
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

    /**
     * Climbs from the matched view to the first ancestor with a click listener, for rows whose
     * label itself takes no clicks.
     */
    protected void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The text of the view offset places after (or before, if negative) the one showing this label. */
    protected String sibling(String label, int offset) {
        TextView view = find(label);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Reads a view in the same parent by index. For example, a label at index 2 with offset 1
        // reads index 3, and offset -1 reads index 1, for values shown above their labels.
        return ((TextView) parent.getChildAt(parent.indexOfChild(view) + offset)).getText().toString();
    }

    protected String title() {
        // The first TextView in tree order is taken as the page title.
        return all(root(), TextView.class).get(0).getText().toString();
    }

    protected int position(String text) {
        List<TextView> views = all(root(), TextView.class);
        // Uses the same tree order as all, so a smaller index means an earlier view.
        for (int i = 0; i < views.size(); i++) if (text.contentEquals(views.get(i).getText())) return i;
        return -1;
    }

    /** Clicks the last view showing this label, as the bottom bar and the tabs come last. */
    protected void tab(String label) {
        List<TextView> views = all(root(), TextView.class);
        View last = null;
        for (TextView view : views) if (label.contentEquals(view.getText())) last = view;
        tap(last);
    }

    /** Picks a custom range in the two date pickers, start first. */
    protected void pickRange(LocalDate start, LocalDate end) {
        click("自定义");
        for (LocalDate date : new LocalDate[]{start, end}) {
            // Each pass takes the most recent dialog: the start picker is confirmed first, then
            // the picker that opens after it.
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from 0, hence the minus one; for example, March is passed as
            // 2.
            dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /** The address of the page that the last tap opened in the browser. */
    protected String openedUrl() {
        // getNextStartedActivity removes the intent it returns, so each call checks a different
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Asks the stand-in for a user's dashboard, to compare with what the app shows. */
    protected JSONObject dashboard(String username, LocalDate from, LocalDate to) throws Exception {
        HttpURLConnection login = post(null, new JSONObject().put("action", "login").put("username", username).put("password", "demo123"));
        // Keeps only the name=value part of the session cookie and drops the attributes after the
        // first semicolon.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection c = post(cookie, new JSONObject().put("action", "dashboard").put("from", from.toString()).put("to", to.toString()));
        // Reading the input stream sends the request and waits for the reply.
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
        // Binds any free port and releases it when the try block ends, so afterwards nothing
        // listens on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
