/*
 * Shared SeekBar listener for image-processing and settings sliders; the type code picks both the
 * slider's meaning and the activity cast. Type 0 previews brightness, types 1 and 3 set the eraser
 * brush size, type 2 shows the spots-remover size, and any other type shows voice sensitivity on
 * SettingsActivity. Only progress changes do work; the tracking callbacks do nothing.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final int type;
    public final AppCompatActivity activity;

    public SeekBarChangeListener(AppCompatActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    private final void onBrightnessStartTracking(SeekBar seekBar) {
    }

    private final void onBrightnessStopTracking(SeekBar seekBar) {
    }

    private final void onEraserSizeStartTracking(SeekBar seekBar) {
    }

    private final void onEraserSizeStopTracking(SeekBar seekBar) {
    }

    private final void onSpotsSizeStartTracking(SeekBar seekBar) {
    }

    private final void onSpotsSizeStopTracking(SeekBar seekBar) {
    }

    private final void onBrushSizeStartTracking(SeekBar seekBar) {
    }

    private final void onBrushSizeStopTracking(SeekBar seekBar) {
    }

    private final void onSensitivityStartTracking(SeekBar seekBar) {
    }

    private final void onSensitivityStopTracking(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.type) {
            case 0: {
                ImageProcessActivity imageProcessActivity = (ImageProcessActivity) this.activity;
                // The processed bitmap falls back to the original so the first brightness change
                // has a base image.
                if (ImageProcessActivity.getProcessedBitmap(imageProcessActivity) == null) {
                    ImageProcessActivity.assignProcessedBitmap(imageProcessActivity, ImageProcessActivity.getOriginalBitmap(imageProcessActivity));
                }
                if (fromUser && ImageProcessActivity.getProcessedBitmap(imageProcessActivity) != null) {
                    // Only user drags change the image; a mutable ARGB_8888 copy of the current
                    // base is stored as the last processed bitmap before the change.
                    ImageProcessActivity.assignLastProcessedBitmap(imageProcessActivity, (ImageProcessActivity.getProcessedBitmap(imageProcessActivity) != null ? ImageProcessActivity.getProcessedBitmap(imageProcessActivity) : ImageProcessActivity.getOriginalBitmap(imageProcessActivity)).copy(Bitmap.Config.ARGB_8888, true));
                    float factor = (progress / 100.0f) + 0.5f;
                    // The result goes to the pending bitmap and the processed bitmap stays
                    // untouched, so each move scales the same base instead of compounding;
                    // progress 25 gives factor 0.75.
                    ImageProcessActivity.assignBrightnessPreview(imageProcessActivity, ImageUtils.changeBrightness(ImageProcessActivity.getProcessedBitmap(imageProcessActivity), factor));
                    ImageProcessActivity.getBigImageView(imageProcessActivity).setImageBitmap(ImageProcessActivity.getBrightnessPreview(imageProcessActivity));
                    // The label shows twice the progress as a percent: progress 25 prints 50%, and
                    // 50 prints 100%.
                    ImageProcessActivity.getBrightnessPercentageText(imageProcessActivity).setText(((int) ((factor - 0.5f) * 100.0f * 2.0f)) + "%");
                }
                return;
            }
            case 1: {
                // Brush size starts at 5dp: progress 0 gives 5dp, and on a 2.0-density screen
                // progress 15 gives 20dp, applied as 40 pixels.
                int brushSize = progress + 5;
                ImageProcessActivity imageProcessActivity = (ImageProcessActivity) this.activity;
                ImageProcessActivity.getEraserBrushSizeText(imageProcessActivity).setText(brushSize + "dp");
                if (ImageProcessActivity.getEraserView(imageProcessActivity) != null) {
                    // The eraser view may not exist yet; the label still updates.
                    ImageProcessActivity.getEraserView(imageProcessActivity).setBrushSize(brushSize * imageProcessActivity.getResources().getDisplayMetrics().density);
                }
                return;
            }
            case 2:
                // The label shows the raw progress value.
                ImageProcessActivity.getSpotsRemoverSizeText((ImageProcessActivity) this.activity).setText(String.valueOf(progress));
                return;
            // Same as case 1, for a second slider that drives the same eraser brush.
            case 3: {
                int brushSize = progress + 5;
                ImageProcessActivity imageProcessActivity = (ImageProcessActivity) this.activity;
                ImageProcessActivity.getEraserBrushSizeText(imageProcessActivity).setText(brushSize + "dp");
                if (ImageProcessActivity.getEraserView(imageProcessActivity) != null) {
                    ImageProcessActivity.getEraserView(imageProcessActivity).setBrushSize(brushSize * imageProcessActivity.getResources().getDisplayMetrics().density);
                }
                return;
            }
            default: {
                TextView tvVoiceSensitivityValue = SettingsActivity.getTvVoiceSensitivityValue((SettingsActivity) this.activity);
                // Sensitivity is progress/100 + 0.6, shown with two decimals in the default
                // locale: progress 40 shows 1.00, and some locales print a comma.
                tvVoiceSensitivityValue.setText(String.format(Locale.getDefault(), "%.2f", progress / 100.0f + 0.6f));
                return;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
