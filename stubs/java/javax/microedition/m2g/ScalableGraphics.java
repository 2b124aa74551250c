/*
 * Stand-in for the phone's JSR-226 (Scalable 2D Vector Graphics) API, which no served package
 * provides: only the members the program calls. Not a renderer: render draws nothing.
 */
package javax.microedition.m2g;

import javax.microedition.lcdui.Graphics;

public class ScalableGraphics {

    public static final int RENDERING_QUALITY_HIGH = 2;

    private Graphics target;

    private ScalableGraphics() {
    }

    public static ScalableGraphics createInstance() {
        return new ScalableGraphics();
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void setRenderingQuality(int mode) {
    }

    public void render(int x, int y, SVGImage image) {
        if (target == null) {
            throw new IllegalStateException("No target bound");
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
