/*
 * Builds a styled toast: a static factory inflates a custom layout, sets the message, and picks a
 * background shape and icon from an integer type code. The caller gets back a plain Toast whose
 * view is that layout, ready to show.
 */
package com.app.network;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hpulsa.android.R;

public class CustomToast extends Toast {

    /**
     * Type codes compared by value in makeToast; callers such as the web bridge map their own
     * strings onto these.
     */
    public static int TYPE_SUCCESS = 1;
    public static int TYPE_WARNING = 2;
    public static int TYPE_ERROR = 3;
    public static int TYPE_INFO = 4;
    public static int TYPE_DEFAULT = 5;

    /**
     * makeToast builds a plain Toast, not a CustomToast, so this constructor is not on that path.
     */
    protected CustomToast() {
        super(null);
    }

    public static Toast makeToast(Context context, String message, int duration, int type) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);

        View view = View.inflate(context, R.layout.toast_layout, null);
        TextView toastText = (TextView) view.findViewById(R.id.toast_text);
        LinearLayout toastType = (LinearLayout) view.findViewById(R.id.toast_type);
        ImageView toastIcon = (ImageView) view.findViewById(R.id.toast_icon);

        // Stays 0 for TYPE_DEFAULT and unknown codes, where no icon resource is set.
        int toastTypeIcon = 0;
        toastText.setText(message);

        if (type == TYPE_SUCCESS) {
            toastType.setBackgroundResource(R.drawable.success_shape);
            toastTypeIcon = R.drawable.ic_check_black_24dp;
            toastIcon.setImageResource(toastTypeIcon);
        } else if (type == TYPE_WARNING) {
            toastType.setBackgroundResource(R.drawable.warning_shape);
            toastTypeIcon = R.drawable.ic_warning_black_24dp;
            toastIcon.setImageResource(toastTypeIcon);
        } else if (type == TYPE_ERROR) {
            toastType.setBackgroundResource(R.drawable.error_shape);
            toastTypeIcon = R.drawable.ic_close_black_24dp;
            toastIcon.setImageResource(toastTypeIcon);
        } else if (type == TYPE_INFO) {
            toastType.setBackgroundResource(R.drawable.info_shape);
            toastTypeIcon = R.drawable.ic_info_outline_black_24dp;
            toastIcon.setImageResource(toastTypeIcon);
        } else if (type == TYPE_DEFAULT) {
            toastType.setBackgroundResource(R.drawable.default_shape);
            toastIcon.setVisibility(View.GONE);
        }
        toast.setDuration(duration);
        toast.setView(view);
        return toast;
    }
}
