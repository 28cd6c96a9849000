/*
 * Stand-in for the chroma colour-picker library, which no reachable registry serves: only the
 * members that this project calls. A dialog with one 0-255 slider a channel of the colour mode,
 * starting at the initial colour; OK hands the chosen colour to the listener, Cancel drops it.
 */
package me.priyesh.chroma;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ChromaDialog extends DialogFragment {
    private int color;
    private ColorMode colorMode = ColorMode.ARGB;
    private ColorSelectListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout channels = new LinearLayout(getActivity());
        channels.setOrientation(LinearLayout.VERTICAL);
        channels.setPadding(32, 32, 32, 0);
        for (final int shift : colorMode.channelShifts) {
            SeekBar channel = new SeekBar(getActivity());
            channel.setMax(255);
            channel.setProgress((color >>> shift) & 0xff);
            channel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xff << shift)) | (progress << shift);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            channels.addView(channel);
        }
        // Unlike the chroma library's dialog, which shows a preview of the chosen colour and
        // labels each channel with its value, this stub shows only bare sliders with OK and Cancel
        // buttons.
        return new AlertDialog.Builder(getActivity())
                .setView(channels)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorSelected(color);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static class Builder {
        private final ChromaDialog dialog = new ChromaDialog();

        public Builder initialColor(int color) {
            dialog.color = color;
            return this;
        }

        public Builder colorMode(ColorMode colorMode) {
            dialog.colorMode = colorMode;
            return this;
        }

        public Builder onColorSelected(ColorSelectListener listener) {
            dialog.listener = listener;
            return this;
        }

        public ChromaDialog create() {
            return dialog;
        }
    }
}
