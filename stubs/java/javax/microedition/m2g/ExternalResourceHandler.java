/*
 * Stand-in for the phone's JSR-226 (Scalable 2D Vector Graphics) API, which no served package
 * provides: only the members the program calls. Not a renderer.
 */
package javax.microedition.m2g;

public interface ExternalResourceHandler {
}
