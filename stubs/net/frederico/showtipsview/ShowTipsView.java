/*
 * Replacement for the show-tips library's overlay: a full-screen view on a black background of
 * the given alpha with the title, the description and a close button ("Got it") in the given
 * colours. show(Activity) adds it to the activity's decor view after the delay; the close button
 * calls the callback's gotItClicked and removes the overlay.
 */
package net.frederico.showtipsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowTipsView extends FrameLayout {

    public static final String CLOSE_BUTTON_TEXT = "Got it";

    private final int delay;
    private ShowTipsViewInterface callback;

    ShowTipsView(Context context, String title, String description, int delay, int backgroundAlpha,
                 int closeButtonColor, int closeButtonTextColor) {
        super(context);
        this.delay = delay;
        setBackgroundColor(Color.argb(backgroundAlpha, 0, 0, 0));
        // The overlay takes the taps meant for the screen below it.
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        box.addView(titleView);

        TextView descriptionView = new TextView(context);
        descriptionView.setText(description);
        descriptionView.setTextColor(Color.WHITE);
        box.addView(descriptionView);

        Button closeButton = new Button(context);
        closeButton.setText(CLOSE_BUTTON_TEXT);
        closeButton.setBackgroundColor(closeButtonColor);
        closeButton.setTextColor(closeButtonTextColor);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) callback.gotItClicked();
                ((ViewGroup) getParent()).removeView(ShowTipsView.this);
            }
        });
        box.addView(closeButton);

        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setCallback(ShowTipsViewInterface callback) {
        this.callback = callback;
    }

    public void show(final Activity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) activity.getWindow().getDecorView()).addView(ShowTipsView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }
}
