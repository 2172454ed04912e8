// Stand-in for libVLC's player control interface (org.videolan, not served for the JVM): members as called.
package org.videolan.a.a;

/** The player that the controller drives. */
public interface c_2 {
    /** Starts playback. */
    void c();

    /** Pauses playback. */
    void d();

    long getDuration();

    long getCurrentPosition();

    /** Seeks to pos milliseconds. */
    void a(int pos);

    /** True while playing. */
    boolean f();

    int getBufferPercentage();

    /** True when playback can pause. */
    boolean b();
}
