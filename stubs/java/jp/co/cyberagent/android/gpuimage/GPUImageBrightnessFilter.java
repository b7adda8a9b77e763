// Stand-in for GPUImage's GPUImageBrightnessFilter (brightness). No GPU here: the stand-in GPUImage
// does not render, so this only keeps its settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    private final float brightness;

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }
}
