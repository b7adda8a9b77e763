// Stand-in for GPUImage's GPUImageFilter (the pass-through filter). No GPU here: the stand-in
// GPUImage does not render, so a filter takes the settings it is made with and uses none.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter() {
    }
}
