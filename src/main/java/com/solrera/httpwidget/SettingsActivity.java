/*
 * Lets the user edit and save the display settings of one home-screen widget instance, chosen by
 * the id passed in the starting Intent. Prepare loads every setting from that widget's own
 * preferences file into fields, and each click handler opens a dialog or picker that changes just
 * its field, mostly only on OK. Nothing is written until the apply button runs OnFabClick, which
 * saves all fields, asks HttpWidgetProvider to update that widget, and finishes with RESULT_OK.
 * Prepare is the only place the fields and color previews are loaded, so the editing handlers rely
 * on it having run in onCreate.
 */
package com.solrera.httpwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.solrera.httpwidget.widget.HttpWidgetProvider;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import me.priyesh.chroma.ChromaDialog;
import me.priyesh.chroma.ColorMode;
import me.priyesh.chroma.ColorSelectListener;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Keys under which each setting is stored in the per-widget preferences file; SaveChanges and
     * Prepare must use the same key for each value.
     */
    public static final String TEXT_COLOR = "text_color";
    public static final String BACKGROUND_COLOR = "background_color";
    public static final String TEXT_SIZE = "text_size";
    public static final String TEXT_ALIGNMENT = "text_alignment";
    public static final String URL = "url";
    public static final String INTERPRETER = "interpreter";
    public static final String BACKGROUND_PADDING = "background_padding";
    public static final String TEXT_PADDING = "text_padding";
    public static final String UPDATE_PERIOD = "update_period";
    public static final String TEXT_GRAVITY = "text_gravity";
    public static final String TEXT_SHADOW = "text_shadow";

    /**
     * Picks the preferences file, named "widget_id_" plus the id, so id 7 reads and writes
     * "widget_id_7" and each widget keeps separate settings.
     */
    private int widgetId;
    private SharedPreferences sharedPreferences;
    /**
     * Working copies of the settings: dialogs change these fields, and only SaveChanges writes
     * them out, so leaving without applying discards every edit.
     */
    private int textColor;
    private int backgroundColor;
    private int textSize;
    private int alignment;
    private String url;
    private String interpreter;
    private String padding;
    private String textPadding;
    private long updatePeriod;
    private ImageView textColorCircle;
    private ImageView backgroundColorCircle;
    /**
     * Holds labels from the OnGravity list ("Left", "Right", "Center", "Top", "Bottom"); it is a
     * mutable copy so it can be cleared and refilled.
     */
    private HashSet<String> gravity;
    private boolean textShadow;

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // The action bar is non-null here because the toolbar was installed just before, which is
        // why the null warning is suppressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow acts as back, so it leaves without saving.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.onBackPressed();
            }
        });


        ImageButton applyButton = findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.OnFabClick(v);
            }
        });

        // The color preview views are looked up before Prepare, which tints them.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        textColorCircle = findViewById(R.id.text_color_drawble);
        backgroundColorCircle = findViewById(R.id.background_color_drawble);
        if (extras != null) {
            // A widget host starting configuration passes the standard id extra.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Prepare();
            } else {
                // Falls back to a "widget_id" extra when the standard key is absent; with neither,
                // Prepare is skipped and no settings are loaded.
                widgetId = extras.getInt("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Prepare();
                }
            }
        }

    }

    public void SaveChanges() {
        // Opens the same per-widget file Prepare read, so saved values come back the next time
        // this widget is configured.
        sharedPreferences = this.getSharedPreferences("widget_id_" + widgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(TEXT_COLOR, textColor);
        editor.putInt(BACKGROUND_COLOR, backgroundColor);
        editor.putInt(TEXT_SIZE, textSize);
        editor.putInt(TEXT_ALIGNMENT, alignment);
        editor.putString(URL, url);
        editor.putString(INTERPRETER, interpreter);
        editor.putStringSet(TEXT_GRAVITY, gravity);
        editor.putString(BACKGROUND_PADDING, padding);
        editor.putString(TEXT_PADDING, textPadding);
        editor.putLong(UPDATE_PERIOD, updatePeriod);
        editor.putBoolean(TEXT_SHADOW, textShadow);
        // commit() writes synchronously, so the values are stored before OnFabClick broadcasts the
        // update that follows.
        editor.commit();
    }

    public void Prepare() {
        sharedPreferences = this.getSharedPreferences("widget_id_" + widgetId, Context.MODE_PRIVATE);
        textColor = sharedPreferences.getInt(TEXT_COLOR, Color.WHITE);
        backgroundColor = sharedPreferences.getInt(BACKGROUND_COLOR, Color.parseColor("#ff3F51B5"));
        textSize = sharedPreferences.getInt(TEXT_SIZE, 24);
        url = sharedPreferences.getString(URL, null);
        interpreter = sharedPreferences.getString(INTERPRETER, "result = response;");
        // Alignment is an index into OnAlignment's list (0 Left, 1 Center, 2 Right), so the
        // default 1 means Center.
        alignment = sharedPreferences.getInt(TEXT_ALIGNMENT, 1);
        // Padding is kept as the typed text, four values separated by semicolons; nothing here
        // parses it.
        padding = sharedPreferences.getString(BACKGROUND_PADDING, "0;0;0;0");
        textPadding = sharedPreferences.getString(TEXT_PADDING, "0;0;0;0");
        // Default period is 30 minutes, stored in milliseconds as 1,800,000.
        updatePeriod = sharedPreferences.getLong(UPDATE_PERIOD, TimeUnit.MINUTES.toMillis(30));
        textShadow = sharedPreferences.getBoolean(TEXT_SHADOW, false);
        ((CheckBox) findViewById(R.id.shadowCheckBox)).setChecked(textShadow);
        // Used only when no gravity set was ever saved, giving a single "Center" entry.
        final HashSet<String> defaultChecked = new HashSet<>();
        defaultChecked.add("Center");
        // Copy, since the set returned by SharedPreferences must not be modified
        gravity = new HashSet<>(sharedPreferences.getStringSet(TEXT_GRAVITY, defaultChecked));
        // The circles preview the current colors and are re-tinted whenever a color dialog picks a
        // new one.
        textColorCircle.setColorFilter(textColor);
        backgroundColorCircle.setColorFilter(backgroundColor);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Reporting cancellation up front means that backing out of a freshly added widget's setup
        // returns RESULT_CANCELED with its id; OnFabClick later replaces this with RESULT_OK.
        setResult(RESULT_CANCELED, resultValue);
    }

    public void OnFabClick(View view) {
        // Saving comes first so the update broadcast below sees the new values.
        SaveChanges();
        Intent intent = new Intent(this, HttpWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // A one-element id array limits the update request to the widget being configured.
        int[] ids = {widgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        // RESULT_OK tells the host to keep the widget, whatever its update period.
        if (updatePeriod != 0) {
            Log.d("myLogs", "Preparing alarm");
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    public void OnTextColorClick(View view) {

        // ARGB mode lets the user choose alpha too; a selected color is applied to the field and
        // preview at once.
        new ChromaDialog.Builder()
                .initialColor(textColor)
                .colorMode(ColorMode.ARGB)
                .onColorSelected(new ColorSelectListener() {
                    @Override
                    public void onColorSelected(@ColorInt int i) {
                        textColor = i;
                        textColorCircle.setColorFilter(textColor);
                    }
                })
                .create()
                .show(getSupportFragmentManager(), "ColorDialog");

    }

    public void OnShadowClick(View v) {
        CheckBox checkBox = findViewById(R.id.shadowCheckBox);
        // The field is flipped and the checkbox set from it, so the box always shows the stored
        // value even if the click already toggled it.
        textShadow = !textShadow;
        checkBox.setChecked(textShadow);
    }

    public void OnBackgroundColorClick(View view) {
        new ChromaDialog.Builder()
                .initialColor(backgroundColor)
                .colorMode(ColorMode.ARGB)
                .onColorSelected(new ColorSelectListener() {
                    @Override
                    public void onColorSelected(@ColorInt int i) {
                        backgroundColor = i;
                        backgroundColorCircle.setColorFilter(backgroundColor);
                    }
                })
                .create()
                .show(getSupportFragmentManager(), "ColorDialog");
    }

    public void OnUrl(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Url");

        // The text field is prefilled with the current URL; it is null when none was saved, which
        // leaves the field empty.
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
        final AppCompatEditText input = v.findViewById(R.id.editText);
        builder.setView(v);
        input.setText(url);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK copies the text back; Cancel leaves the URL as it was.
                url = input.getText().toString();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void OnInterpreter(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Interpreter");

        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
        final AppCompatEditText input = v.findViewById(R.id.editText);
        // The interpreter text may span several lines, so single-line mode is turned off for this
        // dialog only.
        input.setSingleLine(false);
        input.setText(interpreter);
        builder.setView(v);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                interpreter = input.getText().toString();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void OnGravity(View view) {
        final String[] enabled_items = {"Left", "Right", "Center", "Top", "Bottom"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Checks are built from the current set by position: with gravity {"Center","Top"},
        // selection is {false,false,true,true,false}.
        final boolean[] selection = new boolean[enabled_items.length];

        int i = 0;
        for (String item : enabled_items) {
            if (gravity.contains(item)) {
                selection[i] = true;
            }
            i++;

        }

        Log.d("myLogs", selection.toString());
        builder.setTitle("Gravity");
        builder.setMultiChoiceItems(enabled_items, selection, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // Changes are kept only in this local array until OK, so Cancel leaves gravity
                // untouched.
                selection[which] = isChecked;
                Log.d("myLogs", "" + which);
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The set is rebuilt from the checks, so any stored label outside the five shown
                // here is dropped on OK, and unchecking everything leaves an empty set.
                gravity.clear();
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i]) {
                        gravity.add(enabled_items[i]);
                    }
                }
                Log.d("myLogs", selection.toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Holds the radio choice while the alignment dialog is open, so alignment changes only on OK.
     */
    int tempAlignment;

    public void OnAlignment(View view) {
        final String[] enabled_items = {"Left", "Center", "Right"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        tempAlignment = alignment;
        builder.setTitle("Alignment");
        // The saved index preselects the matching item; it must be 0 to 2 to match the three
        // labels.
        builder.setSingleChoiceItems(enabled_items, tempAlignment, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                tempAlignment = i;
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alignment = tempAlignment;
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void OnUpdatePeriod(View view) {

        View v = LayoutInflater.from(this).inflate(R.layout.time_picker_layout, null);
        final MaterialNumberPicker numberPickerSec = v.findViewById(R.id.number_picker_sec);
        final MaterialNumberPicker numberPickerMin = v.findViewById(R.id.number_picker_min);
        final MaterialNumberPicker numberPickerHour = v.findViewById(R.id.number_picker_hour);
        final MaterialNumberPicker numberPickerDay = v.findViewById(R.id.number_picker_day);

        // Splits the period into whole units, each step removing what the larger units took:
        // 90,061,000 ms gives 1 day, 25 total hours minus 24 = 1 hour, 1 minute and 1 second.
        long days = TimeUnit.MILLISECONDS.toDays(updatePeriod);
        long hours = TimeUnit.MILLISECONDS.toHours(updatePeriod) - TimeUnit.DAYS.toHours(days);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(updatePeriod)
                - TimeUnit.DAYS.toMinutes(days)
                - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(updatePeriod)
                - TimeUnit.DAYS.toSeconds(days)
                - TimeUnit.HOURS.toSeconds(hours)
                - TimeUnit.MINUTES.toSeconds(minutes);

        // Casts are to int because the pickers take int values; each part here is under a day
        // except days.
        numberPickerDay.setValue((int) days);
        numberPickerHour.setValue((int) hours);
        numberPickerMin.setValue((int) minutes);
        numberPickerSec.setValue((int) seconds);

        new AlertDialog.Builder(this)
                .setTitle("Update Period")
                .setView(v)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Rebuilt from zero on OK, e.g. 0 d 0 h 30 min 0 s gives 1,800,000
                                // ms; all zeros give 0, which schedules no update.
                                updatePeriod = 0;
                                // Each picker is converted to milliseconds and summed, so 1 d 2 h
                                // 0 min 5 s gives 86,400,000 + 7,200,000 + 5,000 = 93,605,000.
                                updatePeriod += TimeUnit.DAYS.toMillis(numberPickerDay.getValue());
                                updatePeriod += TimeUnit.HOURS.toMillis(numberPickerHour.getValue());
                                updatePeriod += TimeUnit.MINUTES.toMillis(numberPickerMin.getValue());
                                updatePeriod += TimeUnit.SECONDS.toMillis(numberPickerSec.getValue());
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
                .setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaced after show() so the dialog stays open on reset
                    }
                }).show()
                .getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only moves the pickers to 30 minutes, the same as Prepare's default;
                // updatePeriod changes only if OK is then pressed.
                numberPickerDay.setValue(0);
                numberPickerHour.setValue(0);
                numberPickerMin.setValue(30);
                numberPickerSec.setValue(0);
            }
        });
    }

    public void OnTextSizeClick(View view) {
        View v = LayoutInflater.from(this).inflate(R.layout.number_picker_layout, null);
        final MaterialNumberPicker numberPicker = v.findViewById(R.id.number_picker);
        // The picker starts at the current size; OK copies the chosen value back, Cancel keeps the
        // old size.
        numberPicker.setValue(textSize);
        new AlertDialog.Builder(this)
                .setTitle("Text size")
                .setView(v)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                textSize = numberPicker.getValue();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
                .show();

    }

    public void OnBackgroundPadding(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Padding");

        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
        final AppCompatEditText input = v.findViewById(R.id.editText);
        builder.setView(v);
        // Background and text padding use identical dialogs but separate fields and keys, so
        // editing one never changes the other.
        input.setText(padding);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                padding = input.getText().toString();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void OnTextPadding(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Padding");

        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
        final AppCompatEditText input = v.findViewById(R.id.editText);
        builder.setView(v);
        // Prefilled with the current text padding, default "0;0;0;0", and replaced as typed on OK.
        input.setText(textPadding);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                textPadding = input.getText().toString();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
