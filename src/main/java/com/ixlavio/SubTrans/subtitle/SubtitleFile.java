package com.ixlavio.SubTrans.subtitle;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Parsed captions, keyed by start time in milliseconds and listed in the same order.
 */
public class SubtitleFile {

    /**
     * A key can exceed its caption's start by a few ms; Caption.startTime keeps the real start.
     */
    public TreeMap<Integer, Caption> captionMap = new TreeMap<>();
    public ArrayList<Caption> captionArrayList = new ArrayList<>();

    /** Adds a caption; captions starting at the same millisecond are moved one millisecond on in the key. */
    void add(int start, int end, String text) {
        int key = start;
        // Three captions at 1000 get keys 1000, 1001 and 1002, keeping input order among equal
        // starts.
        while (captionMap.containsKey(key)) {
            key++;
        }
        captionMap.put(key, new Caption(start, end, text));
    }

    /** Fills captionArrayList in start order and gives each caption its index there. */
    SubtitleFile indexCaptions() {
        // Must run after the last add. Captions added later are missing from the list and have no
        // index.
        captionArrayList = new ArrayList<>(captionMap.values());
        for (int i = 0; i < captionArrayList.size(); i++) {
            captionArrayList.get(i).index = i;
        }
        return this;
    }

    /** Hours, minutes and seconds in milliseconds. */
    static int milliseconds(int hours, int minutes, int seconds) {
        // The int holds up to about 596 hours before overflow.
        return ((hours * 60 + minutes) * 60 + seconds) * 1000;
    }

    /** Drops the spaces around line breaks and the line breaks at the end. */
    static String cleanUp(String text) {
        // "a <br /> b<br /><br />" becomes "a<br />b".
        return text.replaceAll(" *<br /> *", "<br />").replaceAll("(<br />)+$", "").trim();
    }
}
