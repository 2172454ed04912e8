/*
 * Decodes SCC caption data read as ISO-8859-1, using only lines that begin with a timecode. Each
 * hex word has its parity bits cleared and is then either appended as two characters or treated as
 * a control code. Text goes to the loading memory, or straight to the shown memory in roll-up and
 * paint-on mode. After each line, the cleaned shown text is compared with the caption that is
 * open. A change closes that caption at this line's time and opens the new text there.
 */
package com.ixlavio.SubTrans.subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Scenarist SCC: lines "HH:MM:SS:FF&lt;TAB&gt;hex words" of CEA-608 byte pairs with odd parity, frames
 * counted at 30 per second. Pop-on captions (RCL, text, EOC) show from the timecode of the line holding
 * their EOC until the next EOC or EDM; roll-up and paint-on text shows from the line that writes it.
 */
public class SccParser {

    /**
     * ODD and ODD_AS are parallel: a character found in ODD is written as the character at the
     * same position in ODD_AS.
     */
    private static final String ODD = "*\\^_`{|}~";
    private static final String ODD_AS = "\u00e1\u00e9\u00ed\u00f3\u00fa\u00e7\u00f7\u00d1\u00f1";
    /**
     * Sixteen entries, indexed by low - 0x30 for the codes 0x30 to 0x3f.
     */
    private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0 \u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";

    public SubtitleFile parseFile(String fileName, InputStream is) throws IOException {
        SubtitleFile file = new SubtitleFile();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
        // loading and shown swap roles on each EOC, so each name refers to whichever buffer
        // currently holds that memory.
        StringBuilder loading = new StringBuilder();
        StringBuilder shown = new StringBuilder();
        String showing = "";
        String line;
        int shownAt = 0;
        int rollUp = 0;
        // Last control word, used to drop its repeat; -1 means no control code is pending.
        int previous = -1;
        boolean direct = false;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].matches("\\d+:\\d+:\\d+[:;.]\\d+")) {
                continue;
            }
            String[] timecode = words[0].split("[:;.]");
            // Frames count at 30 per second: "00:00:01:15" gives 1000 + 15 * 1000 / 30 = 1500 ms.
            int time = SubtitleFile.milliseconds(Integer.parseInt(timecode[0]), Integer.parseInt(timecode[1]),
                    Integer.parseInt(timecode[2])) + Integer.parseInt(timecode[3]) * 1000 / 30;
            for (int i = 1; i < words.length; i++) {
                int word;
                try {
                    // Words that are not hex are skipped; the mask clears the parity bit of both
                    // bytes.
                    word = Integer.parseInt(words[i], 16) & 0x7f7f;
                } catch (NumberFormatException e) {
                    continue;
                }
                // Masking with 0x17 clears bit 3, so the second-channel codes 0x19, 0x1c and 0x1d
                // are handled as 0x11, 0x14 and 0x15.
                int high = word >> 8 & 0x17;
                int low = word & 0x7f;
                StringBuilder memory = direct ? shown : loading;
                if ((word >> 8) < 0x10 || (word >> 8) > 0x1f) {
                    // A character pair clears previous, so a control code sent again after text is
                    // not taken for a repeat.
                    previous = -1;
                    append(memory, word >> 8);
                    append(memory, low);
                    continue;
                }
                // control codes are sent twice; the repeat is dropped
                if (word == previous) {
                    previous = -1;
                    continue;
                }
                previous = word;
                // With a control first byte, a low byte of 0x40 or more is a preamble address
                // code.
                if (low >= 0x40) {
                    newRow(memory);
                } else if (high == 0x11 && low >= 0x30) {
                    memory.append(SPECIAL.charAt(low - 0x30));
                } else if (high == 0x11 && low >= 0x20) {
                    memory.append(' ');
                } else if ((high == 0x14 || high == 0x15) && low >= 0x20 && low < 0x30) {
                    switch (low) {
                        case 0x20:
                            direct = false;
                            break;
                        case 0x21:
                            if (memory.length() > 0) {
                                memory.setLength(memory.length() - 1);
                            }
                            break;
                        case 0x25:
                        case 0x26:
                        case 0x27:
                            direct = true;
                            // Codes 0x25, 0x26 and 0x27 give 2, 3 and 4 rows.
                            rollUp = low - 0x23;
                            break;
                        case 0x29:
                            direct = true;
                            // rollUp 0 makes the carriage return below do nothing.
                            rollUp = 0;
                            break;
                        case 0x2c:
                            shown.setLength(0);
                            break;
                        case 0x2d:
                            if (!direct || rollUp == 0) {
                                break;
                            }
                            newRow(shown);
                            // Splitting with -1 counts the empty row after a trailing break. For
                            // example, with rollUp 2, "A<br />B" becomes "A<br />B<br />", which
                            // has 3 parts, so the first row and its 6-character break are cut,
                            // leaving "B<br />".
                            while (shown.toString().split("<br />", -1).length > rollUp) {
                                shown.delete(0, shown.indexOf("<br />") + 6);
                            }
                            break;
                        case 0x2e:
                            loading.setLength(0);
                            break;
                        case 0x2f:
                            // Swapping, not copying, leaves the old displayed text in loading
                            // until an ENM (0x2e) clears it.
                            StringBuilder swap = shown;
                            shown = loading;
                            loading = swap;
                            direct = false;
                            break;
                    }
                }
            }
            String now = SubtitleFile.cleanUp(shown.toString());
            if (!now.equals(showing)) {
                if (!showing.isEmpty()) {
                    // An empty showing means nothing was on screen, for example after an EDM, so
                    // no caption is added.
                    file.add(shownAt, time, showing);
                }
                showing = now;
                shownAt = time;
            }
        }
        if (!showing.isEmpty()) {
            // No later timecode exists to end the last caption, so it lasts 4000 ms.
            file.add(shownAt, shownAt + 4000, showing);
        }
        return file.indexCaptions();
    }

    /** Appends a basic CEA-608 character; the few that differ from ASCII are mapped. */
    private static void append(StringBuilder memory, int character) {
        // Values below 0x20, including 0x00 padding, and 0x7f add nothing.
        if (character < 0x20 || character == 0x7f) {
            return;
        }
        int odd = ODD.indexOf(character);
        memory.append(odd >= 0 ? ODD_AS.charAt(odd) : (char) character);
    }

    /** A preamble address or carriage return starts a new row, written as a line break. */
    private static void newRow(StringBuilder memory) {
        // Skipping empty or already broken memory avoids leading and doubled breaks.
        if (memory.length() > 0 && !memory.toString().endsWith("<br />")) {
            memory.append("<br />");
        }
    }
}
