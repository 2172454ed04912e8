package com.ixlavio.SubTrans.subtitle;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * EBU STL (Tech 3264) binary: a 1024-byte GSI block whose disk format code ("STL25.01", "STL30.01")
 * gives the frame rate, then 128-byte TTI blocks with time code in (bytes 5-8) and out (9-12) as
 * hours, minutes, seconds, frames and a 112-byte text field. 0x8A is a line break, 0x8F fills the
 * rest; other control codes and ISO 6937 accents are left out.
 */
public class StlParser {

    public SubtitleFile parseFile(String fileName, InputStream is) throws IOException {
        SubtitleFile file = new SubtitleFile();
        DataInputStream in = new DataInputStream(is);
        byte[] gsi = new byte[1024];
        byte[] tti = new byte[128];
        in.readFully(gsi);
        // The two digits after "STL" in the disk format code: "STL25.01" gives 25. Any other value
        // throws and ends the parse.
        int fps = Integer.parseInt(new String(gsi, 6, 2, StandardCharsets.US_ASCII));
        // Kept across blocks, so the text of extension blocks adds up until the 0xFF block.
        StringBuilder text = new StringBuilder();
        while (true) {
            try {
                // A short final block also ends the loop, and its bytes are dropped.
                in.readFully(tti);
            } catch (EOFException e) {
                break;
            }
            // user data blocks (extension 0xFE) and comments (flag 1) are not captions
            if ((tti[3] & 0xff) == 0xfe || tti[15] == 1) {
                continue;
            }
            // The text field is bytes 16-127. Only printable ASCII and line breaks are kept.
            for (int i = 16; i < 128 && (tti[i] & 0xff) != 0x8f; i++) {
                int character = tti[i] & 0xff;
                if (character >= 0x20 && character < 0x7f) {
                    text.append((char) character);
                } else if (character == 0x8a && text.length() > 0 && !text.toString().endsWith("<br />")) {
                    text.append("<br />");
                }
            }
            // a subtitle continues in the next block until the extension block number 0xFF
            if ((tti[3] & 0xff) != 0xff) {
                continue;
            }
            file.add(time(tti, 5, fps), time(tti, 9, fps), SubtitleFile.cleanUp(text.toString()));
            text.setLength(0);
        }
        return file.indexCaptions();
    }

    private static int time(byte[] block, int at, int fps) {
        // Example: 01 02 03 12 at 25 fps gives 3723000 + 12 * 1000 / 25 = 3723480.
        return SubtitleFile.milliseconds(block[at], block[at + 1], block[at + 2]) + block[at + 3] * 1000 / fps;
    }
}
