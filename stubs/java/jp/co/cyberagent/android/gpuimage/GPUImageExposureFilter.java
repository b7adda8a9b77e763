// Stand-in for GPUImage's GPUImageExposureFilter (exposure). No GPU here: the stand-in GPUImage
// does not render, so this only keeps its settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {

    private final float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }
}
