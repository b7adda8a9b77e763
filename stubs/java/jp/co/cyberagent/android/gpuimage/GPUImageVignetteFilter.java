// Stand-in for GPUImage's GPUImageVignetteFilter (vignette). No GPU here: the stand-in GPUImage
// does not render, so this takes its settings and uses none.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {

    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
    }
}
