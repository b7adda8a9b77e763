// Stand-in for GPUImage's GPUImageGammaFilter (gamma). No GPU here: the stand-in GPUImage
// does not render, so this takes its settings and uses none.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {

    public GPUImageGammaFilter(float gamma) {
    }
}
