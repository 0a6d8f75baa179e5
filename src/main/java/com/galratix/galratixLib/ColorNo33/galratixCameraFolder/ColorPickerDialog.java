/*
 * Builds its layout in code: a colour swatch, three 0–255 sliders and an OK/Cancel row, all sized
 * from one side length. A single change listener shared by the sliders rebuilds the colour from
 * all three bars and pushes it to the swatch and the caller's listener. The caller gets one report
 * at construction and one per slider change.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.galratix.ColorNo33_poupelle.R;

/**
 * Picks an opaque colour with red, green and blue sliders over a swatch of side size. Opening and
 * every slider move report the colour to the listener; OK calls onConfirm() and closes, Cancel only
 * closes.
 */
public class ColorPickerDialog extends Dialog {

    public interface ColorPickListener {
        void onColorPicked(int pickedColor);
    }

    private final ColorPickListener listener;
    private final View swatch;
    private final SeekBar[] bars = new SeekBar[3];

    public ColorPickerDialog(Activity activity, ColorPickListener listener, int initialColor, int size) {
        super(activity);
        this.listener = listener;
        // Floors the side length; e.g. a requested 60 becomes 100, which gives padding 100/20 = 5
        // and a swatch of 100 × 33.
        size = Math.max(size, 100);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = size / 20;
        root.setPadding(pad, pad, pad, pad);

        swatch = new View(activity);
        swatch.setId(R.id.colorPickerSwatch);
        // Forces alpha to 255 so a translucent initial colour shows opaque, as the sliders have no
        // alpha channel.
        swatch.setBackgroundColor(initialColor | 0xFF000000);
        root.addView(swatch, new LinearLayout.LayoutParams(size, size / 3));

        int[] ids = {R.id.colorPickerRed, R.id.colorPickerGreen, R.id.colorPickerBlue};
        int[] values = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        // It fires on every progress change, including changes made in code, and reads all three
        // bars through currentColor.
        SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int color = currentColor();
                swatch.setBackgroundColor(color);
                ColorPickerDialog.this.listener.onColorPicked(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setId(ids[i]);
            bars[i].setMax(255);
            // Progress is set before the listener is attached, so building the bars fires no
            // callback; one fired now would make currentColor read bars not yet created.
            bars[i].setProgress(values[i]);
            bars[i].setOnSeekBarChangeListener(change);
            root.addView(bars[i], new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Made after all three bars exist, so the listener holds the opening colour even if no
        // slider is moved.
        listener.onColorPicked(currentColor());

        LinearLayout buttons = new LinearLayout(activity);
        Button ok = new Button(activity);
        ok.setId(R.id.colorPickerOk);
        ok.setText(activity.getString(R.string.alertDialog_common_ok));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss, so an override runs while the dialog is still
                // showing.
                onConfirm();
                dismiss();
            }
        });
        Button cancel = new Button(activity);
        cancel.setId(R.id.colorPickerCancel);
        cancel.setText(activity.getString(R.string.alertDialog_common_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Earlier onColorPicked reports are not taken back; the listener keeps the last
                // slider colour.
                dismiss();
            }
        });
        buttons.addView(ok);
        buttons.addView(cancel);
        root.addView(buttons);
        setContentView(root);
    }

    /**
     * Always opaque; e.g. progress 255, 128, 0 gives 0xFFFF8000.
     */
    private int currentColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    /** Called when OK is pressed, before the dialog closes. */
    public void onConfirm() {
    }
}
