package jp.evrivel.wordquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each job driven the way the web side drives it: a JSON message posted to the bridge's
 * MessageHandler, answers and events read from what the bridge hands back to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarPluginTest {

    private MainActivity activity;
    private WebView webView;
    /**
     * Every message the bridge evaluated in the WebView, in order and parsed to JSON. Only run
     * fills it.
     */
    private final List<JSONObject> toWebView = new ArrayList<>();
    private String lastScript;
    /**
     * Last callback id handed out; ids start at "1" and never repeat within a test.
     */
    private int callbackIds;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startBuildsTheBarOverTheWebViewAndAnswersItsHeight() throws Exception {
        // The empty second label and the missing last two fall back to the default titles.
        JSONObject answer = answer(post("setup", "{\"labels\":[\"Start\",\"\",\"Pro\"]}"));
        System.out.println("Bridge answer to setup: " + answer);

        BottomNavigationView bar = bar();
        assertTrue(answer.getBoolean("success"));
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(bar.getHeight() > 0);
        // The height is answered in dp: a 168 px bar at density 2.0 answers 84.
        assertEquals(bar.getHeight() / density, answer.getJSONObject("data").getDouble("height"), 0.001);
        assertEquals("[Start, Courses, Pro, Arena, Profile]", titles(bar));
        // Item ids equal tab indices, and the first tab starts selected.
        assertEquals(0, bar.getSelectedItemId());
    }

    @Test
    public void repeatSetupRelabelsTheSameBar() throws Exception {
        double height = answer(post("setup", "{}")).getJSONObject("data").getDouble("height");
        BottomNavigationView bar = bar();
        // A blank label is treated like an empty one and keeps the default.
        JSONObject answer = answer(post("setup", "{\"labels\":[\"Inicio\",\" \"]}"));

        assertSame(bar, bar());
        assertEquals("[Inicio, Courses, Premium, Arena, Profile]", titles(bar));
        assertEquals(height, answer.getJSONObject("data").getDouble("height"), 0.001);
    }

    @Test
    public void aTapSendsItsTabButSetActiveTabSendsNothing() throws Exception {
        post("setup", "{}");
        String events = listen("tabBarItemSelected");

        tap(3);
        assertEquals(3, sent(events).getInt("index"));
        assertEquals("/arena", sent(events).getString("route"));

        post("setActiveTab", "{\"index\":1}");
        assertEquals(1, bar().getSelectedItemId());
        // Still the tap's event, because setActiveTab sent none.
        assertEquals(3, sent(events).getInt("index"));

        // The suppressed selection is used up: the next tap is reported again.
        tap(0);
        assertEquals("/", sent(events).getString("route"));
    }

    @Test
    public void setActiveTabOutOfRangeDeselectsEveryTab() throws Exception {
        post("setup", "{}");
        post("setActiveTab", "{\"index\":5}");

        Menu menu = bar().getMenu();
        for (int i = 0; i < menu.size(); i++) assertFalse(menu.getItem(i).isChecked());
    }

    @Test
    public void hideAndShowAnswerAfterTheVisibilityEvent() throws Exception {
        post("setup", "{}");
        String events = listen("tabBarVisibilityChanged");
        // Showing a bar that is already shown answers at once, with no event.
        assertTrue(answer(post("show", "{}")).getBoolean("success"));
        assertNull(sent(events));

        String hide = post("hide", "{}");
        assertEquals(View.GONE, bar().getVisibility());
        // The event reaches the web side before the call's answer, whose data is null.
        assertEquals("[" + events + " {\"visible\":false}, " + hide + " null]", tail(2));

        String show = post("show", "{}");
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals("[" + events + " {\"visible\":true}, " + show + " null]", tail(2));
    }

    @Test
    public void aShowOrHideCutShortByAnotherStillAnswers() throws Exception {
        post("setup", "{}");
        String events = listen("tabBarVisibilityChanged");

        // Sent but not run, so the show below can cut it short.
        String hide = send("hide", "{}");
        // Stops partway through the fade so the show below interrupts it.
        run(100);
        String show = post("show", "{}");
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals("Tab bar animation interrupted", error(message(hide)));
        assertEquals("[" + events + " {\"visible\":true}, " + show + " null]", tail(2));

        // A show right after a hide, before the fade has begun, still ends with the bar shown.
        send("hide", "{}");
        post("show", "{}");
        assertEquals(View.VISIBLE, bar().getVisibility());

        post("hide", "{}");
        show = send("show", "{}");
        run(100);
        hide = send("hide", "{}");
        run(100);
        String again = post("hide", "{}");
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals("Tab bar animation interrupted", error(message(show)));
        // A hide during a hide already under way is not cut short. It still answers success, and
        // only one event precedes the last answer.
        assertTrue(message(hide).getBoolean("success"));
        assertEquals("[" + events + " {\"visible\":false}, " + again + " null]", tail(2));
    }

    @Test
    public void hideBeforeSetupRejects() throws Exception {
        assertEquals("Tab bar not set up", error(answer(post("hide", "{}"))));
    }

    @Test
    public void setBadgeShowsANumberOrAPlainBadgeAndRemovesIt() throws Exception {
        post("setup", "{}");

        post("setBadge", "{\"index\":2,\"value\":\"7\"}");
        BadgeDrawable badge = bar().getBadge(2);
        assertEquals(7, badge.getNumber());

        // The same drawable stays attached; a non-numeric value only drops the number.
        post("setBadge", "{\"index\":2,\"value\":\"new\"}");
        assertFalse(badge.hasNumber());
        assertTrue(badge.isVisible());

        post("setBadge", "{\"index\":2,\"value\":\"\"}");
        assertNull(bar().getBadge(2));

        // Five tabs take indices 0 to 4.
        assertEquals("Invalid tab index", error(answer(post("setBadge", "{\"index\":5,\"value\":\"1\"}"))));
    }

    @Test
    public void theKeyboardSlidesTheBarAwayAndBack() throws Exception {
        post("setup", "{}");
        String events = listen("tabBarVisibilityChanged");
        View root = activity.getWindow().getDecorView().getRootView();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = root.getHeight();

        // The visible frame ends 20% above the root view's bottom, as when the soft keyboard opens.
        display.setHeight(height * 4 / 5);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        run();
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals("{\"visible\":false}", sent(events).toString());

        display.setHeight(height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        run();
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals("{\"visible\":true}", sent(events).toString());
        // A show on the bar that the keyboard brought back answers at once.
        String show = send("show", "{}");
        run(100);
        assertTrue(answer(show).getBoolean("success"));

        // A bar that the web app hid stays hidden while the keyboard comes and goes.
        post("hide", "{}");
        for (int frameHeight : new int[] { height * 4 / 5, height }) {
            display.setHeight(frameHeight);
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            run();
        }
        assertEquals(View.GONE, bar().getVisibility());

        // A show right after the keyboard opens, before its slide has begun, keeps the bar shown.
        post("show", "{}");
        display.setHeight(height * 4 / 5);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        post("show", "{}");
        assertEquals(View.VISIBLE, bar().getVisibility());
    }

    private BottomNavigationView bar() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        BottomNavigationView bar = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof BottomNavigationView) {
                // Fails if setup ever adds a second bar beside the WebView.
                assertNull("one bar only", bar);
                bar = (BottomNavigationView) parent.getChildAt(i);
            }
        }
        return bar;
    }

    private static String titles(BottomNavigationView bar) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < bar.getMenu().size(); i++) titles.add(bar.getMenu().getItem(i).getTitle());
        return titles.toString();
    }

    private void tap(int index) throws Exception {
        ((ViewGroup) bar().getChildAt(0)).getChildAt(index).performClick();
        run();
    }

    /** Posts a call to the bridge as the web side does, runs it, and returns its callback id. */
    private String post(String method, String options) throws Exception {
        String id = send(method, options);
        run();
        return id;
    }

    /** Posts a call to the bridge without running it. */
    private String send(String method, String options) {
        String id = String.valueOf(++callbackIds);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The same envelope the web side posts: callbackId, pluginId, methodName, options and
        // type.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"TabBar\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /** The web side's addListener call; the events come back under its callback id. */
    private String listen(String event) throws Exception {
        return post("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The call's answer, which must be the last message sent to the WebView. */
    private JSONObject answer(String id) {
        JSONObject message = toWebView.get(toWebView.size() - 1);
        assertEquals(id, message.optString("callbackId"));
        return message;
    }

    /** The last message sent to the listener or call with this callback id. */
    private JSONObject message(String id) {
        for (int i = toWebView.size() - 1; i >= 0; i--) {
            if (toWebView.get(i).optString("callbackId").equals(id)) return toWebView.get(i);
        }
        return null;
    }

    private String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** The data of that last message. */
    private JSONObject sent(String id) {
        JSONObject message = message(id);
        return message == null ? null : message.optJSONObject("data");
    }

    /** The last messages as "callbackId data", oldest first. */
    private String tail(int count) {
        List<String> tail = new ArrayList<>();
        // Throws if fewer than count messages were sent.
        for (JSONObject message : toWebView.subList(toWebView.size() - count, toWebView.size())) {
            tail.add(message.optString("callbackId") + " " + message.opt("data"));
        }
        return tail.toString();
    }

    private void run() throws Exception {
        // 300 ms is enough in these tests for a fade to finish, while run(100) stops partway
        // through one.
        run(300);
    }

    /** Runs the plug-in thread and that many ms of the main thread, keeping each message sent to the WebView. */
    private void run(long millis) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Plug-in calls run on the CapacitorPlugins thread. Idling it first lets their
                // work reach the main looper before the main tasks run.
                if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
            }
            long next = main.getNextScheduledTaskTime().toMillis();
            // 0 means the main looper has nothing queued. Tasks later than end are left for a
            // later run.
            if (next == 0 || next > end) break;
            main.runOneTask();
            // Only the last script of each main task is seen. So this record is complete only
            // while each task sends at most one message.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript) {
                lastScript = script;
                // Keeps the JSON argument between the first '(' and the last ')' of the evaluated
                // call.
                toWebView.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
        }
    }
}
