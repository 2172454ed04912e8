package com.ixlavio.SubTrans.subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip (.srt): blocks of an optional number, a "00:00:01,000 --> 00:00:04,000" line and text lines,
 * separated by blank lines. Text lines are joined with "&lt;br /&gt;"; inline markup is kept.
 */
public class SrtParser {

    /**
     * Either "," or "." may precede the fraction. find() allows text around the arrow.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    public SubtitleFile parseFile(String fileName, InputStream is) throws IOException {
        SubtitleFile file = new SubtitleFile();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        // Lines before a time line, such as numbers and stray text, are skipped.
        while ((line = reader.readLine()) != null) {
            Matcher times = TIMES.matcher(line);
            if (!times.find()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            // Text runs to the next blank line or to the end. A blank line right after the times
            // gives an empty caption.
            while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                if (text.length() > 0) {
                    text.append("<br />");
                }
                text.append(line.trim());
            }
            file.add(time(times, 1), time(times, 5), text.toString());
        }
        return file.indexCaptions();
    }

    /** The time whose hours are the matcher's group first, in milliseconds. */
    private static int time(Matcher times, int first) {
        // The fraction is cut or padded to three digits: "5" gives 500, "1234" gives 123.
        String fraction = (times.group(first + 3) + "00").substring(0, 3);
        return SubtitleFile.milliseconds(Integer.parseInt(times.group(first)), Integer.parseInt(times.group(first + 1)),
                Integer.parseInt(times.group(first + 2))) + Integer.parseInt(fraction);
    }
}
