/*
 * Drives an Android home-screen widget whose text comes from fetching a URL and running a
 * BeanShell script on the response. Each widget instance keeps its own settings in a
 * SharedPreferences file named "widget_id_" plus its id, and updateWidget turns them into
 * RemoteViews, starts the fetch and schedules the next update with AlarmManager. Taps come back as
 * CLICK_EVENT broadcasts and are counted per widget for 200 ms. One tap redraws and refetches, and
 * two or more taps open SettingsActivity. updateWidget sets widgetTextId before Request reads it,
 * so that order must hold.
 */
package com.solrera.httpwidget.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import bsh.Interpreter;

import com.solrera.httpwidget.HttpTask;
import com.solrera.httpwidget.R;
import com.solrera.httpwidget.SettingsActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class HttpWidgetProvider extends AppWidgetProvider {

    /**
     * Id of whichever of the three text views the alignment switch in updateWidget picked last;
     * Request writes its messages to this view.
     */
    private int widgetTextId;
    /**
     * Milliseconds the timer thread waits after a first tap before the handler counts the taps.
     */
    private static final int DOUBLE_CLICK_DELAY = 200;
    // Each widget's tap count lives only as long as the process, as the timer that resets it does.
    private static final SparseIntArray clickCounts = new SparseIntArray();

    static final String LOG_TAG = "myLogs";
    /**
     * Keys into each widget's preferences file; CLICK_EVENT is instead the intent action that taps
     * broadcast back to this provider.
     */
    public static final String URL = "url", TEXT_SIZE = "text_size", BACKGROUND_COLOR = "background_color",
            TEXT_COLOR = "text_color", TEXT_ALIGNMENT = "text_alignment", TEXT_GRAVITY = "text_gravity",
            INTERPRETER = "interpreter", UPDATE_PERIOD = "update_period", CLICK_EVENT = "OnHttpWidgetUpdate",
            TEXT_SHADOW = "text_shadow", BACKGROUND_PADDING = "background_padding", TEXT_PADDING = "text_padding",
            CLICK_COUNT = "ClickCount";

    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(LOG_TAG, "onEnabled");
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The alarm set in updateWidget also arrives here, as an update broadcast holding just one
        // id.
        for (int widgetId : appWidgetIds) {
            final SharedPreferences sp = context.getSharedPreferences("widget_id_" + widgetId, Context.MODE_PRIVATE);
            Log.d(LOG_TAG, "onUpdateWidget " + widgetId);
            updateWidget(context,appWidgetManager,sp,widgetId);
        }
    }

    public void onReceive(final Context context, Intent intent) {

        if (intent.getAction().equals(CLICK_EVENT)) {
            Bundle data = intent.getExtras();
            if (data != null) {
                // A missing id is still counted under INVALID_APPWIDGET_ID; the handler then does
                // nothing with it but delete the count.
                final int widgetId = data.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                int clickCount = clickCounts.get(widgetId);
                // Taps and the Handler both run on the main thread, so the Handler sees every
                // click counted before it reads the count.
                clickCounts.put(widgetId, ++clickCount);

                // Built on the receiver's thread, so handleMessage runs there too, after the timer
                // thread posts to it.
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {

                        if (intent.getAction().equalsIgnoreCase(CLICK_EVENT) && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            // Any count above one is a double click, so three quick taps also open
                            // the settings.
                            if(clickCounts.get(widgetId) > 1)
                                OnDoubleClick(context, widgetId);
                            else
                                OnSingleClick(context, widgetId);
                        }
                        // reset the counter since we have finished processing
                        // all the click events
                        clickCounts.delete(widgetId);
                    }
                };

                // Only the first tap starts a timer; later taps in the window just raise the
                // count. Example: taps at 0 and 120 ms leave the count at 2 when the 200 ms wait
                // ends, so OnDoubleClick runs. A tap after the count is deleted starts over at 1.
                if (clickCount == 1) {
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                // wait needs this thread's own monitor held; nothing here notifies
                                // it, so it serves as a 200 ms pause.
                                synchronized (this) {
                                    wait(DOUBLE_CLICK_DELAY);
                                }

                                // Check if the multiple clicks have finished
                                // after the wait period has expired if yes - send a
                                // message to the Handler to say that the click is completed

                                handler.sendEmptyMessage(0);
                            } catch (InterruptedException e) {
                                // An interrupted wait still posts the message, so the count is
                                // still read and cleared.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };

                    t.start();
                }
            }
        }
        // The base class routes the standard widget actions, such as update and delete, to
        // onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    /**
     * A single tap redraws the whole widget, which also fetches the URL again.
     */
    private void OnSingleClick(Context context, int widgetId){
        Log.d(LOG_TAG, "onSingleClick");
        SharedPreferences sp = context.getSharedPreferences("widget_id_" + widgetId, Context.MODE_PRIVATE);
        updateWidget(context, AppWidgetManager.getInstance(context), sp, widgetId);
    }

    private void OnDoubleClick(Context context, int widgetId){
        Log.d(LOG_TAG, "onDoubleClick");
        Intent i = new Intent(context, SettingsActivity.class);
        // The receiver's context is not an activity, so starting one needs a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("widget_id", widgetId);
        context.startActivity(i);
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
        for (int widgetId : appWidgetIds) {
            SharedPreferences sp = context.getSharedPreferences("widget_id_" + widgetId, Context.MODE_PRIVATE);
            // commit writes at once, so the removed widget's settings are emptied before this
            // returns.
            sp.edit().clear().commit();
        }
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled");
    }

    /**
     * Reads every setting, with defaults for ones never saved, builds the view, pushes it, and may
     * schedule the next run of itself for this widget.
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              SharedPreferences sp, int widgetId) {

        Log.d(LOG_TAG,"UPDATING");

        int textColor;
        float textSize;
        int backgroundColor;
        String url, interpreter, bgPadding, textPadding;
        boolean textShadow;
        int textAlignment;

        // Unsaved colors default to 0, which is fully transparent; the size is stored as an int
        // and applied as a float.
        textColor = sp.getInt(TEXT_COLOR, 0);
        textSize = sp.getInt(TEXT_SIZE, 0);
        backgroundColor = sp.getInt(BACKGROUND_COLOR, 0);
        url = sp.getString(URL, null);
        interpreter = sp.getString(INTERPRETER, null);
        // Padding strings are either one number for all sides or "left;top;right;bottom"; for
        // example "8" gives 8 on every side and "1;2;3;4" gives left 1, top 2, right 3, bottom 4.
        bgPadding = sp.getString(BACKGROUND_PADDING, "0;0;0;0");
        textPadding = sp.getString(TEXT_PADDING, "0;0;0;0");
        textShadow = sp.getBoolean(TEXT_SHADOW, false);
        // 0 is left, 1 is center and 2 is right; center is the default.
        textAlignment = sp.getInt(TEXT_ALIGNMENT, 1);
        Set<String> gravity = sp.getStringSet(TEXT_GRAVITY, new HashSet<String>());

        // Both layouts must hold the widget, alignment_layout and three text view ids used below.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                textShadow ? R.layout.widget_shadow : R.layout.widget);

        // Exactly one text view is shown, and widgetTextId follows it so the later styling and
        // text go to the visible one.
        switch (textAlignment){
            case 0:
                widgetTextId = R.id.widget_text_left;
                widgetView.setInt(R.id.widget_text_left, "setVisibility", View.VISIBLE);
                widgetView.setInt(R.id.widget_text_right, "setVisibility", View.GONE);
                widgetView.setInt(R.id.widget_text_center, "setVisibility", View.GONE);
                break;
            case 1:
                widgetTextId = R.id.widget_text_center;
                widgetView.setInt(R.id.widget_text_left, "setVisibility", View.GONE);
                widgetView.setInt(R.id.widget_text_right, "setVisibility", View.GONE);
                widgetView.setInt(R.id.widget_text_center, "setVisibility", View.VISIBLE);
                break;
            case 2:
                widgetTextId = R.id.widget_text_right;
                widgetView.setInt(R.id.widget_text_left, "setVisibility", View.GONE);
                widgetView.setInt(R.id.widget_text_right, "setVisibility", View.VISIBLE);
                widgetView.setInt(R.id.widget_text_center, "setVisibility", View.GONE);
                break;
        }

        try{
            String[] paddings = bgPadding.split(";");
            if(paddings.length == 1)
            {
                int i = Integer.parseInt(paddings[0]);
                widgetView.setViewPadding(R.id.widget, i, i, i, i);
            }else
                widgetView.setViewPadding(R.id.widget, Integer.parseInt(paddings[0]),Integer.parseInt(paddings[1]),
                        Integer.parseInt(paddings[2]),Integer.parseInt(paddings[3]));
        }catch (Exception e){e.printStackTrace();}

        try{
            String[] paddings = textPadding.split(";");
            if(paddings.length == 1)
            {
                int i = Integer.parseInt(paddings[0]);
                widgetView.setViewPadding(widgetTextId, i, i, i, i);
            }else
                widgetView.setViewPadding(widgetTextId, Integer.parseInt(paddings[0]),Integer.parseInt(paddings[1]),
                        Integer.parseInt(paddings[2]),Integer.parseInt(paddings[3]));
        }catch (Exception e){e.printStackTrace();}

        widgetView.setInt(widgetTextId, "setTextColor", textColor);
        widgetView.setFloat(widgetTextId, "setTextSize", textSize);
        widgetView.setInt(R.id.alignment_layout, "setBackgroundColor", backgroundColor);
        widgetView.setInt(R.id.alignment_layout, "setGravity", calculateGravity(gravity));

        // contains is checked first, so url is not null when isEmpty runs; with no URL the text
        // view keeps the layout's text.
        if(sp.contains(URL) && !url.isEmpty())
            Request(url, interpreter, context, widgetView, widgetId);

        Intent onUpdateIntent = new Intent(context, HttpWidgetProvider.class);
        onUpdateIntent.setAction(CLICK_EVENT);
        onUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id as request code keeps each widget's PendingIntent distinct, since extras
        // alone do not make two intents differ.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetId, onUpdateIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.widget, pIntent);
        appWidgetManager.updateAppWidget(widgetId, widgetView);

        // The next update of this widget alone, after its saved period; 0 schedules none.
        long updatePeriod = sp.getLong(UPDATE_PERIOD, 0);
        // Period is in milliseconds; each update sets the next alarm, which leads back through
        // onUpdate to here, so the updates repeat.
        if (updatePeriod != 0) {
            Intent alarmIntent = new Intent(context, HttpWidgetProvider.class);
            alarmIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            alarmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device; setting an alarm again with an equal
            // PendingIntent replaces the earlier one.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updatePeriod,
                    PendingIntent.getBroadcast(context, widgetId, alarmIntent, 0));
        }
    }

    /**
     * ORs the flag for each known name; unknown names are skipped and an empty set gives 0.
     * Example: {"Top", "Left"} gives TOP | START.
     */
    public int calculateGravity(Set<String> gravity){
        int result = 0;
        for(String s: gravity){
            switch(s){
                case "Top":
                    result = result | Gravity.TOP;
                    break;
                case "Bottom":
                    result = result | Gravity.BOTTOM;
                    break;
                case "Center":
                    result = result | Gravity.CENTER;
                    break;
                case "Left":
                    result = result | Gravity.START;
                    break;
                case "Right":
                    result = result | Gravity.END;
                    break;
            }
        }
        return  result;
    }

    /**
     * Shows "Loading..." at once, then the HttpTask callback writes the interpreted answer into
     * the same RemoteViews and pushes it again.
     */
    public void Request(String url, final String interpreter, final Context context, final RemoteViews widgetView, final int widgetId) {

        if (url == null)
            widgetView.setTextViewText(widgetTextId, "Url is null...");

        else {
            widgetView.setTextViewText(widgetTextId, "Loading...");

            Log.d(LOG_TAG, "Request");

            // onUpdate draws several widgets with this provider before any answer comes back, so
            // each answer goes to the text view of its own widget.
            final int textId = widgetTextId;
            HttpTask request = new HttpTask() {
                @Override
                protected void onPostExecute(String content) {
                    // A null body means the fetch failed, so the script is run only on real
                    // content.
                    String text = content == null ? "Request error" : Interpret(content, interpreter);
                    widgetView.setTextViewText(textId, text);
                    AppWidgetManager.getInstance(context).updateAppWidget(widgetId, widgetView);
                }
            };
            request.execute(url);
            widgetView.setTextViewText(widgetTextId, "Loading...");
            // Pushes the loading state now, since the answer only reaches the screen once the
            // callback runs.
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, widgetView);
        }
    }

    /**
     * A fresh interpreter per call binds the body to "response", runs the script and returns
     * whatever it left in "result".
     */
    public String Interpret(String response, String script){
        Interpreter i = new Interpreter();  // Construct an interpreter
        String result = "Interpretation error";
        try {
            i.set("response", response);
            i.eval(script);
            result = (String)i.get("result");
        } catch (Exception e) {
            // A script error or a "result" that is not a String both fall back to the error text
            // set above.
            e.printStackTrace();
        }
        return result;
    }
}
