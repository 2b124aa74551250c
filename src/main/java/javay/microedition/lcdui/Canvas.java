package javay.microedition.lcdui;

/**
 * The base of the program's canvases (LoadingScreen, PreviewCanvas, ScreenshotCanvas).
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
}
