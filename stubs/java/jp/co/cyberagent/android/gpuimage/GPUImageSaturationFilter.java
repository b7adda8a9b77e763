// Stand-in for GPUImage's GPUImageSaturationFilter (saturation). No GPU here: the stand-in GPUImage
// does not render, so this takes its settings and uses none.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    public GPUImageSaturationFilter(float saturation) {
    }
}
