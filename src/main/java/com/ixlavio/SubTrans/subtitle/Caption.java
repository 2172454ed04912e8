package com.ixlavio.SubTrans.subtitle;

/**
 * One timed caption. The text may hold simple HTML; line breaks are written as "&lt;br /&gt;".
 */
public class Caption {

    public Time startTime = new Time();
    public Time endTime = new Time();
    public String text;
    /** Position of this caption in its file's captionArrayList. */
    public int index;

    /**
     * Start and end are milliseconds. The text is kept exactly as given.
     */
    public Caption(int start, int end, String text) {
        startTime.mseconds = start;
        endTime.mseconds = end;
        this.text = text;
    }

    /**
     * Holds a time in milliseconds only.
     */
    public static class Time {
        public int mseconds;
    }
}
