/*
 * Stand-in for the material number picker library, which no reachable registry serves: the
 * platform NumberPicker, its range taken from android:min and android:max in the layout.
 */
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(attrs.getAttributeIntValue(ANDROID, "min", 0));
        setMaxValue(attrs.getAttributeIntValue(ANDROID, "max", 0));
    }
}
