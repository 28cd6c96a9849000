/*
 * Robolectric tests that drive the widget settings screen the way a user does. Each test binds a
 * widget id and opens the activity with that id in an intent extra. It then taps rows by their
 * visible label, works the dialog each row raises, taps Apply and reads the widget's own
 * SharedPreferences file. The helpers share the activity field that open sets and the most recent
 * dialog, so tap must run before dialog, press, type, picker or channels. Every tap and press
 * idles the main looper, so queued UI work has run before the next step or assertion.
 */
package com.solrera.httpwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.solrera.httpwidget.widget.HttpWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application, used both to open the activity and to read the files it writes.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by open and used by every later helper; the last test calls open a second time, which
     * replaces it with the new widget's screen.
     */
    private SettingsActivity activity;

    /**
     * One file per widget, named from its id, e.g. widget 7 reads "widget_id_7"; tests seed it
     * before open and read it after Apply.
     */
    private SharedPreferences prefs(int widgetId) {
        return context.getSharedPreferences("widget_id_" + widgetId, Context.MODE_PRIVATE);
    }

    /** Places the widget and opens its screen, as the host does, or as a double tap does. */
    private void open(String extra, int widgetId) {
        // Registers the id with the provider in the shadow manager first, so the manager knows the
        // widget and can later return its drawn view through getViewFor.
        shadowOf(AppWidgetManager.getInstance(context))
                .bindAppWidgetId(widgetId, new ComponentName(context, HttpWidgetProvider.class));
        // The extra key varies by caller: AppWidgetManager.EXTRA_APPWIDGET_ID is what the host
        // sends, and "widget_id" is what the provider's double tap sends.
        Intent intent = new Intent(context, SettingsActivity.class).putExtra(extra, widgetId);
        // setup() creates, starts, resumes and shows the activity, so its views are laid out in
        // the decor view where tap searches for them.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Runs every task queued on the main looper; dialogs shown and handlers posted by clicks only
     * take effect after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps what a user would tap for this label: a button, or the settings row that shows it. */
    private void tap(String label) {
        // The search matches any view whose text or content description contains the label,
        // ignoring case, so several views can be found; the content-description flag lets
        // "Navigate up" find the toolbar's up button, which has no text.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the last match in traversal order; an absent label leaves the list empty and get
        // throws, which fails the test. A settings row's label is not clickable itself, so the
        // click goes to its parent row.
        View view = found.get(found.size() - 1);
        (view.isClickable() ? view : (View) view.getParent()).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // The cast holds for the AlertDialog builders the activity uses and for the chroma stub,
        // which also builds a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // Clicking the dialog's own button runs its listener the same way a real tap does; idle
        // then lets any resulting UI work finish.
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Sets the text directly on the dialog's editText field, skipping key events, then presses the
     * given button.
     */
    private static void type(String text, int button) {
        ((EditText) dialog().findViewById(R.id.editText)).setText(text);
        press(button);
    }

    private static NumberPicker picker(int id) {
        return (NumberPicker) dialog().findViewById(id);
    }

    /** The colour dialog's channel sliders, alpha first. */
    private static ViewGroup channels() {
        // AlertDialog puts a setView content inside the appcompat "custom" frame; its child 0 is
        // the chroma stub's LinearLayout with one SeekBar per channel in ARGB order.
        return (ViewGroup) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * E.g. opaque white gives [255, 255, 255, 255], one progress value per slider.
     */
    private static List<Integer> channelValues() {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < channels().getChildCount(); i++) {
            values.add(((SeekBar) channels().getChildAt(i)).getProgress());
        }
        return values;
    }

    /**
     * The screen shows each colour as a circle tinted by a colour filter; tests compare it with
     * PorterDuffColorFilter equality on colour and mode.
     */
    private Object tint(int circleId) {
        return ((ImageView) activity.findViewById(circleId)).getColorFilter();
    }

    @Test
    public void opensWithTheWidgetsSavedSettings() {
        // Written before open, so the values the screen shows can only come from this file.
        prefs(7).edit().putInt("text_color", 0xffff0000).putInt("background_color", 0xff00ff00)
                .putBoolean("text_shadow", true).commit();

        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);

        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP), tint(R.id.text_color_drawble));
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP), tint(R.id.background_color_drawble));
        assertTrue(((CheckBox) activity.findViewById(R.id.shadowCheckBox)).isChecked());
        // Before Apply the result is already CANCELED and already carries the widget id, so
        // leaving the screen without applying reports the widget as not configured to the host.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void textDialogsKeepTheTypedTextOnOkAndTheOldOnCancel() {
        prefs(1).edit().putString("url", "http://old").commit();
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);

        tap("Url");
        // The URL dialog starts with the stored value, not an empty field.
        assertEquals("http://old", ((EditText) dialog().findViewById(R.id.editText)).getText().toString());
        type("http://new", DialogInterface.BUTTON_POSITIVE);
        tap("Url");
        type("http://cancelled", DialogInterface.BUTTON_NEGATIVE);
        tap("Interpreter");
        EditText script = (EditText) dialog().findViewById(R.id.editText);
        // The interpreter field takes multi-line text, so the typed script can contain the newline
        // that is later read back unchanged.
        assertTrue((script.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        type("String s = response;\nresult = s;", DialogInterface.BUTTON_POSITIVE);
        tap("Background padding");
        // Padding is stored exactly as typed: a single "8" or four values separated by semicolons;
        // the provider test shows "8" padding all four sides.
        type("8", DialogInterface.BUTTON_POSITIVE);
        tap("Text padding");
        type("1;2;3;4", DialogInterface.BUTTON_POSITIVE);
        // Nothing is written until Apply, so all four values are checked only after it.
        tap("Apply");

        assertEquals("http://new", prefs(1).getString("url", null));
        assertEquals("String s = response;\nresult = s;", prefs(1).getString("interpreter", null));
        assertEquals("8", prefs(1).getString("background_padding", null));
        assertEquals("1;2;3;4", prefs(1).getString("text_padding", null));
    }

    @Test
    public void colourDialogsOpenAtTheCurrentColourAndTintTheirCircle() {
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 2);

        tap("Text color");
        // With nothing saved the text colour is opaque white 0xffffffff. Child 1 is red (shift
        // 16): setting it to 0 turns 0xffffffff into 0xff00ffff, the tint asserted for the text
        // circle.
        assertEquals(Arrays.asList(0xff, 0xff, 0xff, 0xff), channelValues());
        ((SeekBar) channels().getChildAt(1)).setProgress(0);
        press(DialogInterface.BUTTON_POSITIVE);
        tap("Background color");
        // The default background 0xff3f51b5 splits into the channels ff, 3f, 51, b5. Child 3 is
        // blue (shift 0), so zeroing it gives 0xff3f5100.
        assertEquals(Arrays.asList(0xff, 0x3f, 0x51, 0xb5), channelValues());
        ((SeekBar) channels().getChildAt(3)).setProgress(0);
        press(DialogInterface.BUTTON_POSITIVE);

        // The circles change on OK, before Apply is tapped.
        assertEquals(new PorterDuffColorFilter(0xff00ffff, PorterDuff.Mode.SRC_ATOP), tint(R.id.text_color_drawble));
        assertEquals(new PorterDuffColorFilter(0xff3f5100, PorterDuff.Mode.SRC_ATOP), tint(R.id.background_color_drawble));
    }

    @Test
    public void shadowClickFlipsTheSettingAndTheBox() {
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);

        tap("Text shadow");
        // The box starts unchecked for a new widget, so one tap on the row checks it.
        assertTrue(((CheckBox) activity.findViewById(R.id.shadowCheckBox)).isChecked());
        tap("Apply");

        assertTrue(prefs(3).getBoolean("text_shadow", false));
    }

    @Test
    public void gravityAndAlignmentKeepTheChoiceOnOkAndTheOldOnCancel() {
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 4);

        tap("Gravity");
        // Items 3 and then 2 are clicked before OK; the saved set has to end as just "Top".
        dialog().getListView().performItemClick(null, 3, 3);
        dialog().getListView().performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        tap("Gravity");
        dialog().getListView().performItemClick(null, 0, 0);
        // Cancel discards the click on item 0, so the choice made before it stays.
        press(DialogInterface.BUTTON_NEGATIVE);
        tap("Alignment");
        // The alignment is stored as the chosen item's index, here 2; a new widget saves 1.
        dialog().getListView().performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        tap("Alignment");
        dialog().getListView().performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        tap("Apply");

        assertEquals(Collections.singleton("Top"), prefs(4).getStringSet("text_gravity", null));
        assertEquals(2, prefs(4).getInt("text_alignment", -1));
    }

    @Test
    public void updatePeriodPickersShowTheSplitPeriodResetAndStoreTheSum() {
        // 90061000 ms is 1 day (86400000) + 1 hour (3600000) + 1 minute (60000) + 1 second (1000),
        // so every picker must show 1.
        prefs(5).edit().putLong("update_period", 90061000L).commit();
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);

        tap("Update period");
        int[] ids = {R.id.number_picker_day, R.id.number_picker_hour, R.id.number_picker_min, R.id.number_picker_sec};
        for (int id : ids) {
            assertEquals(1, picker(id).getValue());
        }
        // The neutral button resets the pickers to 0 days, 0 hours, 30 minutes, 0 seconds, and the
        // dialog stays open after it.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dialog().isShowing());
        assertArrayEquals(new int[]{0, 0, 30, 0}, new int[]{picker(ids[0]).getValue(), picker(ids[1]).getValue(),
                picker(ids[2]).getValue(), picker(ids[3]).getValue()});
        // 2 hours plus the reset 30 minutes is 7200000 + 1800000 = 9000000 ms, the value expected
        // after Apply.
        picker(R.id.number_picker_hour).setValue(2);
        press(DialogInterface.BUTTON_POSITIVE);
        tap("Apply");

        assertEquals(9000000L, prefs(5).getLong("update_period", -1));
    }

    @Test
    public void textSizePickerShowsTheSizeAndKeepsTheNewOne() {
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 6);

        tap("Text size");
        // With nothing saved the picker starts at 24.
        assertEquals(24, picker(R.id.number_picker).getValue());
        picker(R.id.number_picker).setValue(30);
        press(DialogInterface.BUTTON_POSITIVE);
        tap("Apply");

        assertEquals(30, prefs(6).getInt("text_size", -1));
    }

    @Test
    public void applyWritesEverySettingUpdatesTheWidgetAndCloses() {
        // Opened with the key the provider's double tap sends instead of the host's.
        open("widget_id", 8);

        tap("Apply");

        SharedPreferences saved = prefs(8);
        // -1 is 0xffffffff, opaque white, stored as an int; like the values below it, this is the
        // default written when nothing was saved.
        assertEquals(-1, saved.getInt("text_color", 0));
        assertEquals(0xff3f51b5, saved.getInt("background_color", 0));
        assertEquals(24, saved.getInt("text_size", 0));
        assertEquals(1, saved.getInt("text_alignment", 0));
        assertEquals("result = response;", saved.getString("interpreter", null));
        assertEquals(Collections.singleton("Center"), saved.getStringSet("text_gravity", null));
        assertEquals("0;0;0;0", saved.getString("background_padding", null));
        assertEquals("0;0;0;0", saved.getString("text_padding", null));
        // 1800000 ms is 30 minutes, the same value the update-period dialog resets to.
        assertEquals(1800000L, saved.getLong("update_period", 0));
        assertFalse(saved.getBoolean("text_shadow", true));
        // The first broadcast sent is an update aimed at widget 8 alone.
        Intent update = shadowOf(context).getBroadcastIntents().get(0);
        assertArrayEquals(new int[]{8}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(8);
        // The widget view already shows the default background, so the widget was redrawn before
        // the screen closed.
        assertEquals(0xff3f51b5, ((ColorDrawable) widget.findViewById(R.id.alignment_layout).getBackground()).getColor());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());

        // A zero update period still keeps the new widget.
        prefs(9).edit().putLong("update_period", 0).commit();
        // The provider test shows that a zero period schedules no alarm; Apply must still return
        // OK and close.
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
        tap("Apply");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesWithoutWriting() {
        open(AppWidgetManager.EXTRA_APPWIDGET_ID, 10);

        // The up button finishes the screen, and the empty file shows that opening the screen
        // writes nothing on its own.
        tap("Navigate up");

        assertTrue(activity.isFinishing());
        assertTrue(prefs(10).getAll().isEmpty());
    }
}
