/*
 * Reads an SSA/ASS script as UTF-8, one trimmed line at a time, and uses only the Format and
 * Dialogue lines that appear while the current section header is [Events]. A Format line replaces
 * the default field order, and each Dialogue line is split to match it. Its start and end times
 * are found by their position in that order, converted by time, and added with the cleaned text to
 * a SubtitleFile. The file is indexed once the whole stream has been read.
 */
package com.ixlavio.SubTrans.subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * SubStation Alpha (.ssa/.ass): the [Events] Format line names the fields of each "Dialogue:" line;
 * Text is the last field. Override tags {...} are left out, \N and \n become "&lt;br /&gt;".
 */
public class AssParser {

    public SubtitleFile parseFile(String fileName, InputStream is) throws IOException {
        SubtitleFile file = new SubtitleFile();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        List<String> format = Arrays.asList("layer", "start", "end", "style", "name",
                "marginl", "marginr", "marginv", "effect", "text");
        boolean events = false;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("[")) {
                events = line.equalsIgnoreCase("[Events]");
            } else if (events && line.startsWith("Format:")) {
                // Drops the 7-character "Format:" prefix, then lowercases and removes spaces so
                // that " Start, End" matches the names "start" and "end" looked up below.
                format = Arrays.asList(line.substring(7).toLowerCase().replace(" ", "").split(","));
            } else if (events && line.startsWith("Dialogue:")) {
                // Limiting the split to the field count keeps commas inside the last field: with
                // the ten default fields, ",Hi, there" after nine commas stays one text field.
                String[] fields = line.substring(9).split(",", format.size());
                try {
                    String text = fields[format.size() - 1].replaceAll("\\{[^}]*\\}", "")
                            .replaceAll("\\\\[Nn]", "<br />").replace("\\h", " ").trim();
                    // A Format line without "start" gives indexOf -1, and too few fields gives an
                    // out-of-range index; both throw and drop the line.
                    file.add(time(fields[format.indexOf("start")]), time(fields[format.indexOf("end")]), text);
                } catch (RuntimeException e) {
                    // malformed line: skipped
                }
            }
        }
        return file.indexCaptions();
    }

    /** "h:mm:ss.cc" to milliseconds. */
    private static int time(String value) {
        // "0:01:02.50" splits into 0, 1, 2 and 50; the fraction is padded to "5000" and cut to
        // "500", giving 62000 + 500 = 62500 ms.
        String[] parts = value.trim().split("[:.]");
        return SubtitleFile.milliseconds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))
                + Integer.parseInt((parts[3] + "00").substring(0, 3));
    }
}
