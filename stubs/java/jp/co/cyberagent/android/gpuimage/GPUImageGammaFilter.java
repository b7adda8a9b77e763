// Stand-in for GPUImage's GPUImageGammaFilter (gamma). No GPU here: the stand-in GPUImage
// does not render, so this only keeps its settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {

    private final float gamma;

    public GPUImageGammaFilter(float gamma) {
        this.gamma = gamma;
    }
}
