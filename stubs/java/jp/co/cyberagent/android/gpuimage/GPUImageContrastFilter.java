// Stand-in for GPUImage's GPUImageContrastFilter (contrast). No GPU here: the stand-in GPUImage
// does not render, so this takes its settings and uses none.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

    public GPUImageContrastFilter() {
    }
}
