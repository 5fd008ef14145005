/*
 * Builds a small modal dialog in code, with no layout resource: a spinner and then a message, side
 * by side in a padded row. Only the Builder creates it, since the constructor is private.
 * Cancelable defaults to true, and an unset message leaves the text empty.
 */
package com.w38s.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        // 24 dp converted to pixels: density 2.0 gives 48 px and 3.0 gives 72; the cast drops any
        // fraction.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        // LinearLayout is horizontal by default, so the spinner and the text sit side by side,
        // centred vertically.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        // Left padding only, as the gap between spinner and text; the outer padding comes from the
        // layout.
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // With false, the back key and taps outside do not close it, so the caller must dismiss it
        // on every path.
        setCancelable(cancelable);
    }

    /**
     * Each setter returns the builder for chaining, and each build makes a new dialog from the
     * current values.
     */
    public static class Builder {
        private final Context context;
        private String message;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
