// Stand-in for GPUImage, an OpenGL ES image filter renderer. There is no GPU here, so this
// stand-in does not render: it holds the image and filter it is given, and
// getBitmapWithFilterApplied returns an unfiltered copy of the image.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private final Context context;
    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
        this.context = context;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) return null;
        Bitmap.Config config = image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888;
        return image.copy(config, true);
    }
}
