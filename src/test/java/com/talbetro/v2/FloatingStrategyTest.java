/*
 * Tests the floating strategy UI end to end: the permission prompts, the ball, the strategy list,
 * the detail page and the events sent to JavaScript. The views are found by scanning every window
 * that WindowManagerGlobal holds, and window() returns the first one of the requested class. The
 * foreground app is simulated with usage events. Because the ball and its manager outlive each
 * test, blindTheBall makes the last ball report no foreground app before the next test starts.
 * Asynchronous steps are awaited by idling the main looper, and events sent to JavaScript are read
 * back with lastEvent.
 */
package com.talbetro.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FloatingStrategyTest extends AppHarness {

    private FloatingStrategyModule strategy() {
        return module("FloatingStrategy");
    }

    /**
     * Returns the first window view of that class, or null once it has been removed; the tests use
     * null to mean "not shown".
     */
    private static <T extends View> T window(Class<T> cls) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (cls.isInstance(view)) {
                return cls.cast(view);
            }
        }
        return null;
    }

    /**
     * The app keeps one ball, and its timer, per process; each test starts the app anew in one
     * process, so the last test's ball is made to see no foreground app.
     */
    @After
    public void blindTheBall() throws Exception {
        // mSmallView is private, so it is read by reflection from the static manager instance.
        Field field = FloatStrategyManager.class.getDeclaredField("mSmallView");
        field.setAccessible(true);
        FloatStrategySmallView ball = (FloatStrategySmallView) field.get(FloatStrategyManager.floatStrategyManager);
        if (ball != null) {
            // A detector that always returns null stops the old ball from reacting to the next
            // test's foreground events.
            ball.detector = context -> null;
        }
    }

    private void moveToForeground(String packageName) {
        // A MOVE_TO_FOREGROUND event stamped with the current time makes packageName the newest
        // foreground app for the usage-stats detector.
        shadowOf(js.getSystemService(UsageStatsManager.class)).addEvent(packageName,
                System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Shows the ball over packageName and waits for its first look at the foreground app. */
    private FloatStrategySmallView showBall(String packageName) {
        // Overlays must be allowed, or showStrategy only asks for the overlay permission and shows
        // nothing.
        ShadowSettings.setCanDrawOverlays(true);
        moveToForeground(packageName);
        strategy().showStrategy();
        // The test waits for the list window as well as the ball, so the ball has taken its first
        // look at the foreground app before it is returned.
        await(() -> window(FloatStrategyBigView.class) != null);
        return window(FloatStrategySmallView.class);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0; only the action and
        // position vary between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static ListAdapter rows() {
        return ((ListView) window(FloatStrategyBigView.class).findViewById(R.id.strategy_list)).getAdapter();
    }

    private static WritableNativeMap strategyRow(String id, String title, boolean essence, int pageView, String avatarUrl) {
        WritableNativeMap row = new WritableNativeMap();
        row.putString("avatarUrl", avatarUrl);
        row.putString("title", title);
        row.putString("uploaderName", "up-" + id);
        // uploaderName and createTime are built from the id, so each row's fields can be told
        // apart.
        row.putString("createTime", "2026-12-0" + id);
        row.putString("id", id);
        row.putBoolean("isEssence", essence);
        row.putInt("pageView", pageView);
        return row;
    }

    @Test
    public void showStrategyAsksForUsageAccessThenOverlayThenTogglesTheBall() {
        // The first check is usage access: without it, a dialog leads to the usage-access
        // settings, which are started from the application context.
        setUsageAccess(false);
        strategy().showStrategy();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用悬浮窗功能需要打开查看应用状态的权限，是否打开？", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        // With usage access but no overlay permission, a toast is shown, the overlay settings are
        // started for a result from the activity, and no ball appears.
        setUsageAccess(true);
        strategy().showStrategy();
        assertEquals("请允许在其他应用上层显示", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(window(FloatStrategySmallView.class));

        ShadowSettings.setCanDrawOverlays(true);
        strategy().showStrategy();
        await(() -> window(FloatStrategySmallView.class) != null);
        // A second showStrategy while the ball is showing removes it, so the call toggles the
        // ball.
        strategy().showStrategy();
        await(() -> window(FloatStrategySmallView.class) == null);
    }

    @Test
    public void tappingTheBallTogglesTheListAndDraggingSnapsToTheNearerEdge() {
        FloatStrategySmallView ball = showBall("com.game.tap");
        touch(ball, MotionEvent.ACTION_DOWN, 20, 300);
        // The finger moves 2 px between down and up, which still counts as a tap and opens the
        // list.
        touch(ball, MotionEvent.ACTION_UP, 22, 302);
        await(() -> window(FloatStrategyBigView.class).getVisibility() == View.VISIBLE);
        // Before JavaScript sends any rows, the list holds one placeholder row with an empty
        // page-view count and no visited icon.
        assertEquals(1, rows().getCount());
        View placeholder = rows().getView(0, null, null);
        assertEquals("正在加载攻略...", ((TextView) placeholder.findViewById(R.id.strategyTitle)).getText());
        assertEquals("", ((TextView) placeholder.findViewById(R.id.pageView)).getText());
        assertNull(((ImageView) placeholder.findViewById(R.id.visited)).getDrawable());
        // The tap sends the current foreground package to JavaScript as the "showStrategy" event.
        assertEquals("com.game.tap", lastEvent("showStrategy"));
        touch(ball, MotionEvent.ACTION_DOWN, 20, 300);
        touch(ball, MotionEvent.ACTION_UP, 20, 300);
        await(() -> window(FloatStrategyBigView.class).getVisibility() == View.GONE);

        int width = js.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        int y = params.y;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 100);
        // The ball follows the finger's offset: with a 320 px width, moving 240 px takes x from 0
        // to 240.
        touch(ball, MotionEvent.ACTION_MOVE, 10 + width * 3 / 4, 140);
        assertEquals(width * 3 / 4, params.x);
        touch(ball, MotionEvent.ACTION_UP, 10 + width * 3 / 4, 140);
        // Let go past the middle, the ball snaps to x = width (320 in that example), and y keeps
        // the 40 px vertical move.
        assertEquals(width, params.x);
        assertEquals(y + 40, params.y);
        touch(ball, MotionEvent.ACTION_DOWN, 300, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 300 - width * 3 / 4, 100);
        touch(ball, MotionEvent.ACTION_UP, 300 - width * 3 / 4, 100);
        // Let go 240 px left of 300 with a 320 px width, the ball ends at 80, before the middle,
        // and snaps to 0.
        assertEquals(0, params.x);
        await(() -> true);
        // Drags do not count as taps, so the list stays hidden after them.
        assertEquals(View.GONE, window(FloatStrategyBigView.class).getVisibility());
    }

    @Test
    public void bigViewShowsTheRowsWithBadgeCountAndAvatar() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/visited_icon.png").toPath());
        // Port 0 picks a free loopback port, and the server sends back the app's own PNG so the
        // avatar has something to decode.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            WritableNativeArray array = new WritableNativeArray();
            array.pushMap(strategyRow("1", "速通攻略", true, 12,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png"));
            // Nothing listens on port 1, so this avatar's download fails.
            array.pushMap(strategyRow("2", "新手入门", false, 0, "http://127.0.0.1:1/none.png"));
            strategy().showBigStrategyView(array);

            assertEquals(View.VISIBLE, window(FloatStrategyBigView.class).getVisibility());
            assertEquals(2, rows().getCount());
            View first = rows().getView(0, null, null);
            View second = rows().getView(1, null, null);
            assertEquals("速通攻略", ((TextView) first.findViewById(R.id.strategyTitle)).getText());
            assertEquals("up-1", ((TextView) first.findViewById(R.id.uploaderName)).getText());
            assertEquals("2026-12-01", ((TextView) first.findViewById(R.id.createTime)).getText());
            assertEquals("精", ((TextView) first.findViewById(R.id.isEssence)).getText());
            assertEquals("12", ((TextView) first.findViewById(R.id.pageView)).getText());
            // The first row's visited icon has a drawable, while the placeholder row's did not.
            assertNotNull(((ImageView) first.findViewById(R.id.visited)).getDrawable());
            assertEquals("新手入门", ((TextView) second.findViewById(R.id.strategyTitle)).getText());
            assertEquals("", ((TextView) second.findViewById(R.id.isEssence)).getText());
            ImageView avatar = first.findViewById(R.id.uploaderAvatar);
            // Avatars load off the UI thread, so the test waits for the image to arrive.
            await(() -> avatar.getDrawable() != null);
            // Reusing the first row's view for row 2 clears its avatar at once, before the failed
            // download for row 2 finishes.
            rows().getView(1, first, null);
            assertNull(avatar.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tappingARowEmitsItsIdAndBackHidesTheList() {
        WritableNativeArray array = new WritableNativeArray();
        array.pushMap(strategyRow("1", "速通攻略", true, 12, "http://127.0.0.1:1/a.png"));
        array.pushMap(strategyRow("2", "新手入门", false, 3, "http://127.0.0.1:1/b.png"));
        strategy().showBigStrategyView(array);
        FloatStrategyBigView big = window(FloatStrategyBigView.class);
        ListView list = big.findViewById(R.id.strategy_list);
        // Clicking position 1 sends the second row's id, "2", to JavaScript.
        list.performItemClick(rows().getView(1, null, list), 1, 1);
        assertEquals("2", lastEvent("showStrategyDetail"));

        // A Back key-up on the list hides it but does not remove its window.
        big.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, big.getVisibility());
    }

    @Test
    public void detailShowsTheHtmlAndCloseOrBackRemovesIt() {
        // The detail window is added asynchronously, so the test waits for it to appear before
        // inspecting the WebView.
        strategy().showStrategyDetailView("<p>第一关</p>");
        await(() -> window(StrategyDetailView.class) != null);
        StrategyDetailView detail = window(StrategyDetailView.class);
        WebView web = detail.findViewById(R.id.strategy_detail);
        assertEquals(true, shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>第一关</p>"));
        detail.findViewById(R.id.close_detail_btn).performClick();
        await(() -> window(StrategyDetailView.class) == null);

        strategy().showStrategyDetailView("<p>第二关</p>");
        await(() -> window(StrategyDetailView.class) != null);
        // Unlike the list, the detail page closes on the Back key-down.
        window(StrategyDetailView.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> window(StrategyDetailView.class) == null);
    }

    @Test
    public void detailShowsAndHidesWithTheList() {
        WritableNativeArray array = new WritableNativeArray();
        array.pushMap(strategyRow("1", "速通攻略", true, 12, "http://127.0.0.1:1/a.png"));
        strategy().showBigStrategyView(array);
        strategy().showStrategyDetailView("<p>第一关</p>");
        await(() -> window(StrategyDetailView.class) != null);
        StrategyDetailView detail = window(StrategyDetailView.class);
        // Hiding the list with Back also hides the detail page, and showing the list again brings
        // the detail page back.
        window(FloatStrategyBigView.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> detail.getVisibility() == View.GONE);
        strategy().showBigStrategyView(array);
        await(() -> detail.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anotherForegroundAppHidesTheList() {
        FloatStrategySmallView ball = showBall("com.game.first");
        ball.performClick();
        assertEquals(View.VISIBLE, window(FloatStrategyBigView.class).getVisibility());
        // The ball keeps polling the foreground app, so when another package comes to the
        // foreground the open list is hidden.
        moveToForeground("com.game.second");
        await(() -> window(FloatStrategyBigView.class).getVisibility() == View.GONE);
    }
}
