// Stand-in for GPUImage's GPUImageExposureFilter (exposure). No GPU here: the stand-in GPUImage
// does not render, so this takes its settings and uses none.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {

    public GPUImageExposureFilter(float exposure) {
    }
}
