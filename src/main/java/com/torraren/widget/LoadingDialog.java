/*
 * Builds two kinds of dialog without a layout file of its own: a centered spinner with a caption,
 * and an AlertDialog wrapped around an inflated layout.
 */
package com.torraren.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torraren.bicyclexa.R;

/**
 * Loading dialogs (a spinner over the given text; the caller shows them) and dialogs built from a
 * layout (already shown, so their views can be found by id at once).
 */
public class LoadingDialog {

    public static Dialog createLoadingDialog(Context context, String text) {
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // The vertical, centered layout puts the spinner above the caption.
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        layout.addView(textView);
        dialog.setContentView(layout);
        return dialog;
    }

    public static AlertDialog createLayoutDialog(Context context, int layoutId) {
        // Inflating with a null parent means the root's layout parameters from the file are not
        // applied.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(LayoutInflater.from(context).inflate(layoutId, null))
                .create();
        // AlertDialog installs its view when first shown
        dialog.show();
        // Callers get a dialog already on screen and must dismiss it themselves.
        return dialog;
    }
}
