package jp.evrivel.wordquest;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONException;

// ─── Capacitor Plugin ──────────────────────────────────────────────────────────

/**
 * Native tab bar for Android, backed by Material BottomNavigationView.
 */
@CapacitorPlugin(name = "TabBar")
public class TabBarPlugin extends Plugin {

    private static final String TAG = "TabBarPlugin";

    // ── Item IDs / indices ───────────────────────────────────────────────────
    private static final int ID_HOME = 0;
    private static final int ID_COURSES = 1;
    private static final int ID_PREMIUM = 2;
    private static final int ID_ARENA = 3;
    private static final int ID_PROFILE = 4;

    // Route paths, indexed by tab id.
    private final String[] routes = { "/", "/vocabulary", "/premium", "/arena", "/profile" };

    // ── State ────────────────────────────────────────────────────────────────
    private BottomNavigationView bottomNav;
    private boolean isSetUp = false;
    private boolean isKeyboardVisible = false;

    /**
     * Set before a programmatic selection so that the item-selected listener
     * consumes it, resets the flag, and does not send a tabBarItemSelected
     * event back to the WebView.
     */
    private boolean suppressNextSelection = false;

    /**
     * The show or hide call whose animation is running, and the visibility that the latest show or
     * hide animation, the keyboard's too, heads for.
     */
    private PluginCall pendingCall;
    private boolean pendingVisible = true;

    /** Set by hide and cleared by show, so the keyboard logic never shows a bar the web app hid. */
    private boolean isHiddenByApp = false;

    // ─── setup ───────────────────────────────────────────────────────────────

    /**
     * Creates the Material BottomNavigationView as a native overlay, positions
     * it at the bottom of the screen (in front of the Capacitor WebView), and
     * wires up item-selection events.
     *
     * Returns { height } in CSS pixels so the web-app can keep content above
     * the tab bar.
     *
     * If already set up, only the labels are updated and the height is reported.
     */
    @PluginMethod
    public void setup(PluginCall call) {
        // Every view access runs on the UI thread; the fields are read and written only from these
        // posted runnables.
        getActivity().runOnUiThread(() -> {
            // A repeat setup call never builds a second bar: it only relabels and reports the
            // current height, which is already laid out.
            if (isSetUp && bottomNav != null) {
                applyLabels(call.getArray("labels"));
                reportHeight(call);
                return;
            }

            // Any failure while building or attaching the bar rejects the call and leaves isSetUp
            // false, so the next setup attempts a full build again.
            try {
                // The WebView's parent hosts the tab bar as an overlay.
                ViewGroup webViewParent =
                        (ViewGroup) getBridge().getWebView().getParent();

                // Build BottomNavigationView programmatically (no layout XML needed).
                bottomNav = new BottomNavigationView(getActivity());

                // A missing array, a short array or a blank entry falls back to the English
                // default for that position.
                JSArray labels = call.getArray("labels");
                Menu m = bottomNav.getMenu();
                // Item ids double as indices into the routes array.
                m.add(Menu.NONE, ID_HOME,    0, labelAt(labels, 0, "Home")).setIcon(R.drawable.ic_tab_home);
                m.add(Menu.NONE, ID_COURSES, 1, labelAt(labels, 1, "Courses")).setIcon(R.drawable.ic_tab_courses);
                m.add(Menu.NONE, ID_PREMIUM, 2, labelAt(labels, 2, "Premium")).setIcon(R.drawable.ic_tab_premium);
                m.add(Menu.NONE, ID_ARENA,   3, labelAt(labels, 3, "Arena")).setIcon(R.drawable.ic_tab_arena);
                m.add(Menu.NONE, ID_PROFILE, 4, labelAt(labels, 4, "Profile")).setIcon(R.drawable.ic_tab_profile);

                // Appearance is set before the view is attached, so the first draw already uses
                // the custom tints.
                configureAppearance(bottomNav);

                // Full width, wrapped height, anchored to the bottom.
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Gravity only takes effect if the WebView's parent is a CoordinatorLayout; the
                // cast to ViewGroup alone does not ensure that.
                params.gravity = Gravity.BOTTOM;
                bottomNav.setLayoutParams(params);
                bottomNav.setElevation(8f);

                // Add on top of the Capacitor WebView (paints above it in Z-order).
                webViewParent.addView(bottomNav);

                // Select the home tab before the listener is attached.
                bottomNav.setSelectedItemId(ID_HOME);

                // The listener is attached after the initial home selection, so that selection
                // sends no event and does not consume suppressNextSelection.
                bottomNav.setOnItemSelectedListener(item -> {
                    if (suppressNextSelection) {
                        suppressNextSelection = false;
                        return true;
                    }
                    // The item id doubles as the route index, so ids must stay 0 to 4 and in the
                    // same order as routes.
                    int index = item.getItemId();
                    if (index >= 0 && index < routes.length) {
                        // Light tap feedback
                        bottomNav.performHapticFeedback(
                                HapticFeedbackConstants.KEYBOARD_TAP);

                        JSObject evt = new JSObject();
                        evt.put("index", index);
                        evt.put("route", routes[index]);
                        notifyListeners("tabBarItemSelected", evt);
                    }
                    return true;
                });

                // キーボード表示を監視してタブバーを退避/復帰させる
                setupKeyboardListener();

                // Set before the height is posted, so a second setup arriving first still takes
                // the relabel-only path.
                isSetUp = true;

                // getHeightInCssPixels() reads bottomNav.getHeight(), which is 0 until the
                // view has been laid out. Post the callback so it runs after the layout pass.
                // On a density of 2.0, a rendered height of 160 px is reported as 80.
                bottomNav.post(() -> reportHeight(call));

            } catch (Exception e) {
                call.reject("Failed to create native tab bar: " + e.getMessage());
            }
        });
    }

    // ─── show ────────────────────────────────────────────────────────────────

    @PluginMethod
    public void show(PluginCall call) {
        getActivity().runOnUiThread(() -> showAnimated(call));
    }

    private void showAnimated(PluginCall call) {
        if (bottomNav == null) { call.reject("Tab bar not set up"); return; }
        isHiddenByApp = false;
        // Checking alpha and the latest animation's direction as well as visibility lets a show
        // during a hide fade finish the reveal instead of returning early, even before the fade's
        // first frame.
        if (bottomNav.getVisibility() == View.VISIBLE && bottomNav.getAlpha() == 1f && pendingVisible) {
            call.resolve(); return;
        }

        // Must be visible before animating, or the fade-in runs on a GONE view and is never seen.
        bottomNav.setVisibility(View.VISIBLE);
        replacePendingCall(call, true);
        bottomNav.animate()
                 .alpha(1f)                // fadeIn
                 .translationY(0f)         // slideUp — restore original position
                 .setDuration(250)
                 .withEndAction(() -> {
                     // The event and resolve fire only after a full 250 ms run; a newer animate()
                     // call on the same view cancels this end action, and replacePendingCall
                     // answers the call instead.
                     pendingCall = null;
                     notifyListeners("tabBarVisibilityChanged",
                             new JSObject().put("visible", true));
                     call.resolve();
                 })
                 .start();
    }

    // ─── hide ────────────────────────────────────────────────────────────────

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> hideAnimated(call));
    }

    private void hideAnimated(PluginCall call) {
        if (bottomNav == null) { call.reject("Tab bar not set up"); return; }
        isHiddenByApp = true;
        // Only GONE counts as hidden, so hiding during a fade-out restarts the slide from its
        // current position.
        if (bottomNav.getVisibility() == View.GONE) { call.resolve(); return; }
        replacePendingCall(call, false);

        // The slide distance is read when hide starts; a height of 0 before layout leaves the bar
        // in place and only fades it out.
        bottomNav.animate()
                 .alpha(0f)
                 .translationY(bottomNav.getHeight())  // slide off-screen
                 .setDuration(250)
                 .withEndAction(() -> {
                     pendingCall = null;
                     bottomNav.setVisibility(View.GONE);
                     notifyListeners("tabBarVisibilityChanged",
                             new JSObject().put("visible", false));
                     call.resolve();
                 })
                 .start();
    }

    // ─── setActiveTab ────────────────────────────────────────────────────────

    /**
     * Updates the selected tab from the WebView side.
     * Sets suppressNextSelection so the item-selected listener won't report
     * the change back to the WebView. An out-of-range index deselects all tabs.
     */
    @PluginMethod
    public void setActiveTab(PluginCall call) {
        // The index is read on the calling thread; a missing index defaults to -1, which takes the
        // deselect path.
        int index = call.getInt("index", -1);
        getActivity().runOnUiThread(() -> {
            if (bottomNav == null) { call.reject("Tab bar not set up"); return; }
            if (index >= 0 && index < routes.length) {
                // Flip flag BEFORE programmatic setSelectedItemId so the listener
                // knows this is a system-driven update, not a user tap.
                suppressNextSelection = true;
                // Reselecting the tab that is already selected leaves suppressNextSelection set,
                // so the next user tap is swallowed without an event.
                bottomNav.setSelectedItemId(index);
            } else {
                // Deselect all
                Menu menu = bottomNav.getMenu();
                // Toggling exclusive off lets every item be unchecked; turning it back on restores
                // single-selection for later taps.
                menu.setGroupCheckable(Menu.NONE, true, false);
                for (int i = 0; i < menu.size(); i++) menu.getItem(i).setChecked(false);
                menu.setGroupCheckable(Menu.NONE, true, true);
            }
            call.resolve();
        });
    }

    // ─── setBadge ────────────────────────────────────────────────────────────

    /**
     * Adds or removes the badge on a tab icon.
     * Reads "index" (0-based tab index) and "value" (a numeric string is shown
     * as a number, any other text as a plain badge; empty/null removes the badge).
     */
    @PluginMethod
    public void setBadge(PluginCall call) {
        // A missing index defaults to 0, which targets the home tab.
        int index   = call.getInt("index", 0);
        String value = call.getString("value");  // null-safe: returns null if absent
        getActivity().runOnUiThread(() -> setBadgeInternal(call, index, value));
    }

    // ─── Private helpers ─────────────────────────────────────────────────────

    // ── キーボード表示を監視して BottomNavigationView を退避/復帰させる ──────────
    private void setupKeyboardListener() {
        final View rootView =
                getActivity().getWindow().getDecorView().getRootView();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            android.graphics.Rect r = new android.graphics.Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getHeight();
            // The keyboard height is the part of the root view below the visible frame; navigation
            // bars fall in it too.
            int keyboardHeight = screenHeight - r.bottom;
            // キーボードが画面の 15% 以上を占めていれば「表示中」と判定
            boolean nowVisible = keyboardHeight > screenHeight * 0.15f;
            // Global layout fires often; acting only on a change keeps the animations from
            // restarting on every pass.
            if (nowVisible == isKeyboardVisible) return;
            isKeyboardVisible = nowVisible;

            if (nowVisible) {
                // キーボード表示: BottomNavigationView を off-screen に退避
                hideTabBar();
            } else {
                // キーボード非表示: 復帰アニメーション
                showTabBar();
            }
        });
    }

    private void hideTabBar() {
        // These calls are owned by the keyboard logic and resolve no call of their own, but they
        // still notify the WebView of the visibility change.
        if (bottomNav == null || bottomNav.getVisibility() == View.GONE) return;
        replacePendingCall(null, false);
        bottomNav.animate()
                .alpha(0f).translationY(bottomNav.getHeight())
                .setDuration(200)
                .withEndAction(() -> {
                    bottomNav.setVisibility(View.GONE);
                    notifyListeners("tabBarVisibilityChanged",
                            new JSObject().put("visible", false));
                })
                .start();
    }

    private void showTabBar() {
        // A bar that the web app hid stays hidden when the keyboard goes.
        if (bottomNav == null || isHiddenByApp || bottomNav.getVisibility() == View.VISIBLE) return;
        bottomNav.setVisibility(View.VISIBLE);
        replacePendingCall(null, true);
        bottomNav.animate()
                .alpha(1f).translationY(0f).setDuration(200)
                .withEndAction(() -> notifyListeners("tabBarVisibilityChanged",
                        new JSObject().put("visible", true)))
                .start();
    }

    /**
     * Answers the show or hide call whose animation the next one cancels, as a cancelled end
     * action never runs: it resolves if the bar still ends as it asked, else it rejects. The new
     * call, null for the keyboard's, takes its place.
     */
    private void replacePendingCall(PluginCall call, boolean visible) {
        if (pendingCall != null) {
            if (pendingVisible == visible) pendingCall.resolve();
            else pendingCall.reject("Tab bar animation interrupted");
        }
        pendingCall = call;
        pendingVisible = visible;
    }

    private void setBadgeInternal(PluginCall call, int index, String value) {
        if (bottomNav == null) { call.reject("Tab bar not set up"); return; }
        // Badges are keyed by item id, which equals the tab index.
        if (index < 0 || index >= routes.length) { call.reject("Invalid tab index"); return; }

        try {
            if (value == null || value.isEmpty()) {
                bottomNav.removeBadge(index);
            } else {
                // The badge is forced visible so a badge hidden earlier is shown again.
                BadgeDrawable badge = bottomNav.getOrCreateBadge(index);
                badge.setVisible(true);
                // An int overflow also throws NumberFormatException, so a digit string too large
                // for an int shows a plain badge.
                try {
                    // 数字のみ → バッジに数字を表示
                    badge.setNumber(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    // 文字列 → 数字なしのバッジのみ
                    badge.clearNumber();
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to set badge: " + e.getMessage());
        }
    }

    private String labelAt(JSArray labels, int index, String fallback) {
        // Negative indices are never passed, so only the upper bound is checked.
        if (labels != null && index < labels.length()) {
            try {
                String v = labels.getString(index);
                if (v != null && !v.trim().isEmpty()) return v;
            } catch (JSONException ignored) {}
        }
        return fallback;
    }

    /** Applies updated labels to an already-created BottomNavigationView. */
    private void applyLabels(JSArray labels) {
        if (labels == null || bottomNav == null) return;
        Menu m = bottomNav.getMenu();
        int[] ids = { ID_HOME, ID_COURSES, ID_PREMIUM, ID_ARENA, ID_PROFILE };
        for (int i = 0; i < ids.length; i++) {
            MenuItem item = m.findItem(ids[i]);
            if (item != null) {
                // The current title is the fallback, so a blank or missing entry keeps the label
                // unchanged.
                item.setTitle(labelAt(labels, i, item.getTitle().toString()));
            }
        }
    }

    /**
     * Resolves with the rendered height of the BottomNavigationView in CSS pixels.
     */
    private void reportHeight(PluginCall call) {
        JSObject result = new JSObject();
        result.put("height", getHeightInCssPixels());
        call.resolve(result);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Returns the rendered height of the Bottom Nav in dp, or 56 if it has not
     * been created.
     */
    private double getHeightInCssPixels() {
        // Before creation the reported height is a fixed 56.
        if (bottomNav == null) return 56;
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Integer pixels are divided by the float density, giving a fractional CSS value.
        return bottomNav.getHeight() / density;
    }

    // ─── Appearance configuration ─────────────────────────────────────────────

    /**
     * Configures ColorStateList for icon/text tints (checked / unchecked),
     * sets the background drawable, and always shows labels.
     */
    @SuppressWarnings("deprecation")
    private void configureAppearance(BottomNavigationView nav) {
        // Background
        nav.setBackgroundResource(R.drawable.tab_bar_background);

        // Icon + label color states
        int colorSelected   = ContextCompat.getColor(getActivity(), R.color.tabBarSelected);
        int colorUnselected = ContextCompat.getColor(getActivity(), R.color.tabBarUnselected);
        ColorStateList csl = new ColorStateList(
            new int[][]{
                new int[]{ android.R.attr.state_checked },
                new int[]{ -android.R.attr.state_checked }
            },
            new int[]{ colorSelected, colorUnselected }
        );
        nav.setItemIconTintList(csl);
        nav.setItemTextColor(csl);

        // Always show labels
        nav.setLabelVisibilityMode(
                BottomNavigationView.LABEL_VISIBILITY_LABELED);
    }
}
