// Stand-in for GPUImage's GPUImageFilter (the pass-through filter). No GPU here: the stand-in
// GPUImage does not render, so a filter only keeps the settings it was made with.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter() {
    }
}
