// Stand-in for NiftyNotification's NiftyNotificationView: show() adds a banner (icon and text,
// coloured and sized per the Configuration) on top of the given container of the activity; the
// banner is clickable, comes in with the effect over the animation duration, and is taken away
// after the configured display duration.
package com.gitonway.lee.niftynotification.lib;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a banner only when show() runs, and only if the container id is found in the activity;
 * otherwise show() does nothing. Heights and padding are converted from dp to pixels. The icon is
 * a square as tall as the banner, and the text takes the rest of the width. The main-looper
 * removal waits for animDuration plus displayDuration, and cancels any running animation first.
 * Each call adds its own banner, so repeated calls stack banners in the container.
 */
public class NiftyNotificationView {

    private final Activity activity;
    private final CharSequence text;
    private final Effects effect;
    private final int containerId;
    private final Configuration cfg;
    private Drawable icon;
    private View.OnClickListener clickListener;

    private NiftyNotificationView(Activity activity, CharSequence text, Effects effect, int containerId, Configuration cfg) {
        this.activity = activity;
        this.text = text;
        this.effect = effect;
        this.containerId = containerId;
        this.cfg = cfg;
    }

    public static NiftyNotificationView build(Activity activity, CharSequence text, Effects effect, int containerId, Configuration cfg) {
        return new NiftyNotificationView(activity, text, effect, containerId, cfg);
    }

    public NiftyNotificationView setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public NiftyNotificationView setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public void show() {
        final ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        if (container == null) return;
        int height = dp(cfg.viewHeight);
        int padding = dp(cfg.textPadding);

        final LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setBackgroundColor(cfg.backgroundColor);

        if (icon != null) {
            ImageView iconView = new ImageView(activity);
            iconView.setImageDrawable(icon);
            iconView.setBackgroundColor(cfg.iconBackgroundColor);
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            banner.addView(iconView, new LinearLayout.LayoutParams(height, height));
        }

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(cfg.textColor);
        textView.setGravity(cfg.textGravity);
        textView.setMaxLines(cfg.textLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(padding, padding, padding, padding);
        banner.addView(textView, new LinearLayout.LayoutParams(0, height, 1f));

        banner.setOnClickListener(clickListener); // also makes the banner clickable

        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        effect.in(banner, cfg.animDuration);

        // Taken away once it has come in and stayed for the display duration.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                banner.animate().cancel();
                container.removeView(banner);
            }
        }, cfg.animDuration + cfg.displayDuration);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
