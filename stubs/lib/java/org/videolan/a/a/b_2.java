// Stand-in for libVLC's media event listener interface (org.videolan, not served for the JVM): members as called.
package org.videolan.a.a;

/** Media events of the video view. */
public interface b_2 {
    void a(int position, boolean seek);

    void a(float minBuffering, boolean hasLazyLoad);

    void a(boolean hasError);

    void b(boolean playing);

    void c(boolean isPlaying);

    default void a() {}

    default void b() {}
}
