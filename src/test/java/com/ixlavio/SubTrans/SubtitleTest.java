/*
 * Tests subtitle loading in two ways. Each parser (SRT, TTML, ASS, SCC, STL) runs on a small
 * in-memory sample, and its SubtitleFile is compared caption by caption. The player is also opened
 * on an MP4 that has a same-named subtitle file beside it, to see what the subtitle TextView shows
 * at given positions. check compares captionArrayList with captionMap's values and with expected
 * triples, and captionAt reuses PlayerTest.open and idle. Parsed text keeps inline tags and writes
 * line breaks as <br />, while the player shows plain text with newlines.
 */
package com.ixlavio.SubTrans;

import android.view.View;
import android.widget.TextView;

import com.ixlavio.SubTrans.subtitle.AssParser;
import com.ixlavio.SubTrans.subtitle.Caption;
import com.ixlavio.SubTrans.subtitle.SccParser;
import com.ixlavio.SubTrans.subtitle.SrtParser;
import com.ixlavio.SubTrans.subtitle.StlParser;
import com.ixlavio.SubTrans.subtitle.SubtitleFile;
import com.ixlavio.SubTrans.subtitle.TtmlParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.Host;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {

    /**
     * Two SRT cues. The first has an italic tag and a line break, both kept by the parser and
     * removed on screen.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHello <i>there</i>\nfriend\n\n"
            + "2\n00:00:03,000 --> 00:00:04,500\nBye\n";
    /**
     * The frame rate is 25, so the first end time 00:00:02:12 is 2 s plus 12 frames of 40 ms,
     * giving 2480 ms. The second cue starts at 3s and lasts 1500ms, ending at 4500.
     */
    private static final String TTML = "<tt xmlns='http://www.w3.org/ns/ttml' xmlns:ttp='http://www.w3.org/ns/ttml#parameter'"
            + " ttp:frameRate='25'><body><div><p begin='00:00:01.000' end='00:00:02:12'>Timed<br/><span>text</span></p>"
            + "<p begin='3s' dur='1500ms'>Bye</p></div></body></tt>";
    /**
     * The first dialogue line has override tags in braces and a \N break; the comma inside its
     * text stays part of the caption.
     */
    private static final String ASS = "[Script Info]\nTitle: t\n\n[V4+ Styles]\nFormat: Name, Fontname\nStyle: Default,Arial\n\n"
            + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
            + "Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,{\\i1}Sub{\\i0}\\NStation, Alpha\n"
            + "Dialogue: 0,0:00:03.00,0:00:04.00,Default,,0,0,0,,Bye\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] content) throws Exception {
        // Files.write creates the file under the temporary folder, and the returned path is turned
        // back into a File.
        return Files.write(new File(tmp.getRoot(), name).toPath(), content).toFile();
    }

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    /** Checks the captions against (start ms, end ms, text) triples, in order in both collections. */
    private static void check(SubtitleFile file, Object... expected) {
        // Each caption takes three arguments, so the caption count is length / 3.
        assertEquals(expected.length / 3, file.captionArrayList.size());
        // The map's values must equal the list element by element, so both hold the same captions
        // in the same order.
        assertEquals(new ArrayList<>(file.captionMap.values()), file.captionArrayList);
        for (int i = 0; i < expected.length / 3; i++) {
            Caption caption = file.captionArrayList.get(i);
            assertEquals(expected[3 * i], caption.startTime.mseconds);
            assertEquals(expected[3 * i + 1], caption.endTime.mseconds);
            assertEquals(expected[3 * i + 2], caption.text);
            // index is each caption's position in that order, counting from 0.
            assertEquals(i, caption.index);
        }
    }

    /** The player's caption text at the given playback position of the video. */
    private static String captionAt(File video, long ms) {
        // Opening the video and idling ms brings playback to about that position before the
        // subtitle view is read.
        PlayerActivity player = PlayerTest.open(video).get();
        PlayerTest.idle(ms);
        return ((TextView) player.findViewById(R.id.subtitle)).getText().toString();
    }

    @Test
    public void playerShowsCaptionsOfTheSrtBesideTheVideo() throws Exception {
        File video = new File(tmp.getRoot(), "clip.mp4");
        Host.writeMp4(video, 30000);
        file("clip.srt", SRT.getBytes(UTF_8));
        PlayerActivity player = PlayerTest.open(video).get();
        TextView subtitle = (TextView) player.findViewById(R.id.subtitle);
        // At 1500 ms the first cue (1000 to 2000) shows with its tag removed and its break as a
        // newline, and the translate view is visible.
        PlayerTest.idle(1500);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Hello there\nfriend", subtitle.getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.translateView).getVisibility());
        // At 2500 ms, between cues, the view is invisible. At 3500 ms the second cue shows.
        PlayerTest.idle(1000);
        assertEquals(View.INVISIBLE, subtitle.getVisibility());
        PlayerTest.idle(1000);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Bye", subtitle.getText().toString());
    }

    @Test
    public void subtitleFileIsChosenInExtensionOrder() throws Exception {
        File video = new File(tmp.getRoot(), "clip.mp4");
        Host.writeMp4(video, 30000);
        // All three formats sit beside clip.mp4. The srt text wins while it exists, and after it
        // is deleted the ttml cue is shown rather than the ass one.
        file("clip.ass", ASS.getBytes(UTF_8));
        file("clip.ttml", TTML.getBytes(UTF_8));
        File srt = file("clip.srt", SRT.getBytes(UTF_8));
        assertEquals("Hello there\nfriend", captionAt(video, 1500));
        srt.delete();
        assertEquals("Timed\ntext", captionAt(video, 1500));
    }

    @Test
    public void srt() throws Exception {
        // The parser keeps inline tags such as <i> and writes the line break as <br />.
        check(new SrtParser().parseFile("a.srt", in(SRT)),
                1000, 2000, "Hello <i>there</i><br />friend", 3000, 4500, "Bye");
    }

    @Test
    public void ttml() throws Exception {
        check(new TtmlParser().parseFile("a.ttml", in(TTML)), 1000, 2480, "Timed<br />text", 3000, 4500, "Bye");
    }

    @Test
    public void ass() throws Exception {
        check(new AssParser().parseFile("a.ass", in(ASS)), 1000, 2500, "Sub<br />Station, Alpha", 3000, 4000, "Bye");
    }

    @Test
    public void scc() throws Exception {
        // pop-on: RCL, erase memory, row address, text, EOC; EDM clears the screen (codes doubled, odd parity)
        String scc = "Scenarist_SCC V1.0\n\n"
                + "00:00:01:15\t9420 9420 94ae 94ae 9452 9452 c8e9 94f2 94f2 d9ef 942f 942f\n\n"
                + "00:00:03:00\t942c 942c\n\n"
                + "00:00:05:00\t9420 9420 94ae 94ae 9452 9452 c279 e580 942f 942f\n\n"
                + "00:00:07:00\t942c 942c\n";
        // SCC time codes are hh:mm:ss:frames, and 00:00:01:15 becomes 1500 ms, so a frame here is
        // 1/30 s. Each caption ends at the time of the following clearing line: 3000 and 7000.
        check(new SccParser().parseFile("a.scc", in(scc)), 1500, 3000, "Hi<br />Yo", 5000, 7000, "Bye");
    }

    @Test
    public void stl() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The general header block is 1024 bytes: these 11 bytes of text, then zeros.
        out.write("850STL25.01".getBytes(ISO_8859_1));
        out.write(new byte[1024 - 11]);
        tti(out, 0, new int[]{0, 0, 1, 12, 0, 0, 2, 0}, "Hello\u008aworld");
        tti(out, 1, new int[]{0, 0, 2, 0, 0, 0, 3, 0}, "a comment");
        tti(out, 0, new int[]{0, 0, 3, 0, 0, 0, 4, 5}, "Bye");
        check(new StlParser().parseFile("a.stl", new ByteArrayInputStream(out.toByteArray())),
                1000 + 12 * 40, 2000, "Hello<br />world", 3000, 4200, "Bye");
    }

    /** One TTI block: last extension block, time code in and out (h, m, s, frames), comment flag, text. */
    private static void tti(ByteArrayOutputStream out, int comment, int[] times, String text) {
        // Each block is 128 bytes, holding 0xff at offset 3, the eight time bytes at offsets 5 to
        // 12, the flag at 15 and the text from 16. Text longer than 112 bytes would make arraycopy
        // throw.
        byte[] block = new byte[128];
        block[3] = (byte) 0xff;
        for (int i = 0; i < 8; i++) block[5 + i] = (byte) times[i];
        block[15] = (byte) comment;
        // The text area is filled with 0x8f before the text is copied in, so bytes after the text
        // keep that filler.
        java.util.Arrays.fill(block, 16, 128, (byte) 0x8f);
        byte[] bytes = text.getBytes(ISO_8859_1);
        System.arraycopy(bytes, 0, block, 16, bytes.length);
        out.write(block, 0, 128);
    }
}
