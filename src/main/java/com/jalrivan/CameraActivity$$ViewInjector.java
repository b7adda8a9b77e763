/*
 * Binds CameraActivity's views: it stores the flash icon and upper dash in their fields and wires
 * clicks on the flash icon to onFlashClick and on the gallery button to addPhoto. reset clears the
 * two stored fields; the click listeners stay on the views.
 */
package com.jalrivan;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

/**
 * <p>
 * Injector for com.jalrivan.CameraActivity.
 * </p>
 */
public class CameraActivity$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final CameraActivity target, Object source) {
        View view;
        // The description string names what needs the view and appears in the error raised when
        // the view is missing.
        view = finder.findRequiredView(source, R.id.flash_icon, "field 'mFlashIcon' and method 'onFlashClick'");
        target.mFlashIcon = (ImageView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View p0) {
                target.onFlashClick();
            }
        });
        target.upperDash = (ImageView) finder.findRequiredView(source, R.id.camera_upper_dash, "field 'upperDash'");
        view = finder.findRequiredView(source, R.id.openGalleryButton, "method 'addPhoto'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View p0) {
                target.addPhoto();
            }
        });
    }

    public static void reset(CameraActivity target) {
        target.mFlashIcon = null;
        target.upperDash = null;
    }
}
