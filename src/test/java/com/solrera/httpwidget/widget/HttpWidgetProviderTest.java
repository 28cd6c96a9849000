/*
 * Robolectric tests of the widget provider. Each test binds widget ids and writes their settings
 * files. It then sends the broadcasts a host sends (update, delete) or clicks the drawn widget,
 * and checks the views held by the shadow AppWidgetManager, the scheduled alarms and the
 * activities started. A local HttpServer on a free port answers each path with a fixed body and
 * status, so fetches go over real sockets. Fetched text arrives only after real time has passed,
 * so textAfter sleeps and idles the main looper until the text changes.
 */
package com.solrera.httpwidget.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrera.httpwidget.R;
import com.solrera.httpwidget.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpWidgetProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    /**
     * Incremented once per request to /count, so "hit 1" and then "hit 2" show that each fetch
     * reached the server exactly once.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A count of 0 lets every request through at once; a test that needs to see "Loading..." swaps
     * in a latch of 1 before the update and counts it down later. The handler reads the field on
     * each request.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The wait gives up after 5 seconds, and its result is ignored, so a latch that is
                // never counted down still delays each response by 5 seconds.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            String path = exchange.getRequestURI().getPath();
            // /count answers "hit N", /moved answers "moved", and every other path answers " hi
            // \n" with its spaces and newline, so the scripts' own trimming shows in the result.
            byte[] body = (path.equals("/count") ? "hit " + hits.incrementAndGet()
                    : path.equals("/moved") ? "moved" : " hi \n").getBytes();
            // The redirect points at /text on the same server; the test expecting "HI" from /moved
            // shows the provider follows it and reads the body of /text.
            if (path.equals("/moved")) {
                // A redirect that HttpURLConnection does not follow itself.
                exchange.getResponseHeaders().add("Location", url("/text"));
            }
            // Status codes: 308 for /moved, 500 for /error, 200 otherwise; the content length is
            // the exact body size.
            exchange.sendResponseHeaders(path.equals("/moved") ? 308 : path.equals("/error") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace period for exchanges still open.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private SharedPreferences prefs(int widgetId) {
        return context.getSharedPreferences("widget_id_" + widgetId, Context.MODE_PRIVATE);
    }

    /** Places the widget, as the host does, and edits its settings. */
    private SharedPreferences.Editor settings(int widgetId) {
        // Binds the id first, then returns an editor that the caller must commit before the
        // provider can see the settings.
        shadowOf(appWidgetManager).bindAppWidgetId(widgetId, new ComponentName(context, HttpWidgetProvider.class));
        return prefs(widgetId).edit();
    }

    private void update(int... widgetIds) {
        // The explicit class sends the broadcast straight to the provider; idle then delivers it
        // and runs its update.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, HttpWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int widgetId, int viewId) {
        // The shadow returns the view built from the RemoteViews most recently applied to that
        // widget id.
        return shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    /** Lets the main looper run until the widget's text is no longer the given one. */
    private String textAfter(String old, int widgetId, int viewId) throws InterruptedException {
        // Up to 250 tries of 20 ms, about 5 seconds; if the text never changes, the old text is
        // returned and the caller's assertion fails on it.
        for (int i = 0; i < 250 && text(widgetId, viewId).equals(old); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(widgetId, viewId);
    }

    /** Taps the widget through its click PendingIntent, as the host does. */
    private void tap(int widgetId) {
        // Clicking the root view fires its click PendingIntent, which sends the tap broadcast to
        // the provider.
        view(widgetId, R.id.widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitOutDoubleTapWindow() throws InterruptedException {
        // Waits 400 ms of real time so that no further tap counts towards this one, then runs
        // whatever the main looper queued in the meantime.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateDrawsEachWidgetFromItsSettings() {
        // Widget 1 sets alignment 0 (left), gravity Top and Right, a single background padding "8"
        // and four text paddings in left, top, right, bottom order.
        settings(1).putInt("text_alignment", 0).putInt("text_color", 0xffff0000).putInt("text_size", 12)
                .putInt("background_color", 0xff00ff00)
                .putStringSet("text_gravity", new HashSet<>(Arrays.asList("Top", "Right")))
                .putString("background_padding", "8").putString("text_padding", "1;2;3;4").commit();
        // Widget 2 has alignment 2 (right) and the unparsable padding "a;b", to show that one bad
        // value does not stop the rest of the drawing.
        settings(2).putInt("text_alignment", 2).putInt("text_color", 0xff0000ff)
                .putString("background_padding", "a;b").commit();

        update(1, 2);

        assertEquals(View.VISIBLE, view(1, R.id.widget_text_left).getVisibility());
        assertEquals(View.GONE, view(1, R.id.widget_text_center).getVisibility());
        assertEquals(View.GONE, view(1, R.id.widget_text_right).getVisibility());
        TextView left = (TextView) view(1, R.id.widget_text_left);
        assertEquals(0xffff0000, left.getCurrentTextColor());
        assertEquals(12f, left.getTextSize(), 0.01f);
        assertEquals(Arrays.asList(1, 2, 3, 4),
                Arrays.asList(left.getPaddingLeft(), left.getPaddingTop(), left.getPaddingRight(), left.getPaddingBottom()));
        assertEquals(8, view(1, R.id.widget).getPaddingLeft());
        assertEquals(8, view(1, R.id.widget).getPaddingBottom());
        LinearLayout alignmentLayout = (LinearLayout) view(1, R.id.alignment_layout);
        assertEquals(0xff00ff00, ((ColorDrawable) alignmentLayout.getBackground()).getColor());
        // The Top and Right entries of the string set combine into the flags TOP | END.
        assertEquals(Gravity.TOP | Gravity.END, alignmentLayout.getGravity());

        // The bad padding is skipped; the rest of widget 2 is still drawn.
        assertEquals(View.GONE, view(2, R.id.widget_text_left).getVisibility());
        // Only the text view for the chosen alignment is visible; the other two are gone.
        assertEquals(View.VISIBLE, view(2, R.id.widget_text_right).getVisibility());
        assertEquals(0xff0000ff, ((TextView) view(2, R.id.widget_text_right)).getCurrentTextColor());
        assertEquals(0, view(2, R.id.widget).getPaddingLeft());
    }

    @Test
    public void fetchShowsLoadingThenTheScriptsResultOrTheError() throws InterruptedException {
        // Holds every response until the countdown below, so the loading text can be checked
        // first.
        gate = new CountDownLatch(1);
        // /moved answers 308 towards /text, so the script sees " hi \n" and uppercases its trimmed
        // form into "HI".
        settings(1).putInt("text_alignment", 0).putString("url", url("/moved"))
                .putString("interpreter", "result = response.trim().toUpperCase();").commit();
        // A 500 status shows "Request error" instead of passing the body to the script.
        settings(2).putString("url", url("/error")).putString("interpreter", "result = response;").commit();
        // Here the script's result shows "Interpretation error" instead of a value.
        settings(3).putString("url", url("/text")).putString("interpreter", "result = response.length();").commit();
        settings(4).putString("url", "").commit();

        update(1, 2, 3, 4);

        // Widget 1 draws in the left view (alignment 0); widgets with no alignment saved draw in
        // the center view.
        assertEquals("Loading...", text(1, R.id.widget_text_left));
        assertEquals("Loading...", text(2, R.id.widget_text_center));
        // An empty URL leaves the text empty instead of "Loading...", so no fetch starts for that
        // widget.
        assertEquals("", text(4, R.id.widget_text_center));
        gate.countDown();
        assertEquals("HI", textAfter("Loading...", 1, R.id.widget_text_left));
        assertEquals("Request error", textAfter("Loading...", 2, R.id.widget_text_center));
        assertEquals("Interpretation error", textAfter("Loading...", 3, R.id.widget_text_center));
    }

    @Test
    public void singleTapRedrawsAndRefetches() throws InterruptedException {
        settings(5).putString("url", url("/count")).putString("interpreter", "result = response.trim();").commit();
        update(5);
        // The first update fetched once. The settings edit below changes the text colour, so the
        // assertions after the tap show both a redraw and a second fetch.
        assertEquals("hit 1", textAfter("Loading...", 5, R.id.widget_text_center));
        // A count left in the file by a tap whose process was reclaimed before its timer ran.
        prefs(5).edit().putInt("text_color", 0xff123456).putInt("ClickCount", 1).commit();

        tap(5);
        waitOutDoubleTapWindow();

        assertEquals("hit 2", textAfter("Loading...", 5, R.id.widget_text_center));
        // The redraw after the tap read the new colour from the file.
        assertEquals(0xff123456, ((TextView) view(5, R.id.widget_text_center)).getCurrentTextColor());
    }

    @Test
    public void doubleTapOpensSettingsForThatWidget() throws InterruptedException {
        // Committing an empty editor only binds the widget; all of its settings stay at their
        // defaults.
        settings(6).commit();
        update(6);

        tap(6);
        tap(6);
        waitOutDoubleTapWindow();

        // Two taps inside the window start the settings screen with the id under "widget_id";
        // NEW_TASK is required because the start comes from a non-activity context.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(6, started.getIntExtra("widget_id", 0));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The count starts again, so the next tap is a single one.
        tap(6);
        // A single tap after the double tap must start nothing, which shows that the tap count was
        // reset.
        waitOutDoubleTapWindow();
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void deleteClearsOnlyTheDeletedWidgetsFiles() {
        settings(7).putString("url", "http://a").commit();
        settings(8).putString("url", "http://b").commit();

        // A delete broadcast carries one id in EXTRA_APPWIDGET_ID, not the array that update uses.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, HttpWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        shadowOf(Looper.getMainLooper()).idle();

        // Only widget 7's file is emptied; widget 8's file keeps its URL.
        assertTrue(prefs(7).getAll().isEmpty());
        assertEquals("http://b", prefs(8).getString("url", null));
    }

    @Test
    public void updateSchedulesTheNextAfterTheSavedPeriod() {
        settings(9).putLong("update_period", 60000).commit();
        // A zero period is expected to schedule nothing, which makes the single alarm below belong
        // to widget 9.
        settings(10).putLong("update_period", 0).commit();

        update(9, 10);

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Robolectric's clock does not move during the update, so the trigger equals now plus the
        // 60000 ms period exactly, on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent holds an explicit update broadcast to the provider for widget
        // 9 alone, so each widget is rescheduled by its own period.
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, next.getAction());
        assertEquals(HttpWidgetProvider.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        assertEquals(1, next.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS).length);
    }

    @Test
    public void textShadowDrawsTheTextWithAShadow() {
        settings(11).putBoolean("text_shadow", true).commit();
        settings(12).putBoolean("text_shadow", false).commit();

        update(11, 12);

        // Any positive radius counts as a shadow; with the setting off the radius must be exactly
        // 0.
        assertTrue(((TextView) view(11, R.id.widget_text_center)).getShadowRadius() > 0);
        assertEquals(0f, ((TextView) view(12, R.id.widget_text_center)).getShadowRadius(), 0f);
    }
}
