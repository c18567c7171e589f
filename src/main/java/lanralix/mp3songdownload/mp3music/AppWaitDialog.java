package lanralix.mp3songdownload.mp3music;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog that cannot be cancelled by the user, showing a spinner and "Loading…" while
 * the screen waits for work to finish.
 */
public class AppWaitDialog {

    private final Dialog dialog;

    public AppWaitDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        final TextView text = new TextView(context);
        text.setText(R.string.loading);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        dialog.setContentView(layout);
    }

    public void show() {
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Safe to call when the dialog is not shown.
     */
    public void dismiss() {
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
