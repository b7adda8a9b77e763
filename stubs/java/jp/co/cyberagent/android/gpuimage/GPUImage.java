// Stand-in for GPUImage, an OpenGL ES image filter renderer. There is no GPU here, so this
// stand-in does not render: it holds the image it is given, takes the filter and uses none, and
// getBitmapWithFilterApplied returns an unfiltered copy of the image.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) return null;
        Bitmap.Config config = image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888;
        return image.copy(config, true);
    }
}
