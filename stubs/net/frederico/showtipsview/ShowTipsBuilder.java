/*
 * Replacement for the show-tips library's builder: collects the tip's texts, delay and colours
 * and builds the ShowTipsView overlay.
 */
package net.frederico.showtipsview;

import android.app.Activity;
import android.view.View;

public class ShowTipsBuilder {

    private final Activity activity;
    private String title;
    private String description;
    private int delay;
    private int backgroundAlpha = 255;
    private int closeButtonColor;
    private int closeButtonTextColor;

    public ShowTipsBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * The view the tip is about. The overlay draws no highlight around it, so it is not kept.
     */
    public ShowTipsBuilder setTarget(View target) {
        return this;
    }

    public ShowTipsBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ShowTipsBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Milliseconds between show(Activity) and the overlay appearing.
     */
    public ShowTipsBuilder setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    /**
     * Alpha (0-255) of the black background.
     */
    public ShowTipsBuilder setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
        return this;
    }

    public ShowTipsBuilder setCloseButtonColor(int closeButtonColor) {
        this.closeButtonColor = closeButtonColor;
        return this;
    }

    public ShowTipsBuilder setCloseButtonTextColor(int closeButtonTextColor) {
        this.closeButtonTextColor = closeButtonTextColor;
        return this;
    }

    public ShowTipsView build() {
        return new ShowTipsView(activity, title, description, delay, backgroundAlpha,
                closeButtonColor, closeButtonTextColor);
    }
}
