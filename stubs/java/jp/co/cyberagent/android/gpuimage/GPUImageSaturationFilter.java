// Stand-in for GPUImage's GPUImageSaturationFilter (saturation). No GPU here: the stand-in GPUImage
// does not render, so this only keeps its settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private final float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }
}
