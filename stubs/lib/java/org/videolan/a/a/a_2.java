// Stand-in for libVLC's fullscreen listener interface (org.videolan, not served for the JVM): members as called.
package org.videolan.a.a;

/** Told when the controller switches full screen on or off. */
public interface a_2 {
    void a(boolean isFull);
}
