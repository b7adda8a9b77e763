// Stand-in for GPUImage's GPUImageBrightnessFilter (brightness). No GPU here: the stand-in GPUImage
// does not render, so this takes its settings and uses none.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    public GPUImageBrightnessFilter(float brightness) {
    }
}
