/*
 * Parses TTML with a namespace-aware DOM parser. It reads the frame rate from the parameter
 * namespace and treats every p element, in any namespace, as a caption. Each caption ends at its
 * end attribute or at begin plus dur. appendText gathers the text of nested elements and turns br
 * into breaks, and the whitespace is then collapsed. A caption whose times cannot be parsed is
 * dropped; other captions are still kept.
 */
package com.ixlavio.SubTrans.subtitle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * TTML / DFXP timed text: each &lt;p begin= end=&gt; (or dur=) is a caption; &lt;br/&gt; becomes
 * "&lt;br /&gt;" and the text of spans is kept. Times are clock times ("hh:mm:ss.mmm",
 * "hh:mm:ss:ff" at the document's ttp:frameRate, default 30) or offsets ("1.5s", "1500ms", "2m", "1h", "12f").
 */
public class TtmlParser {

    public SubtitleFile parseFile(String fileName, InputStream is) throws IOException {
        SubtitleFile file = new SubtitleFile();
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(is).getDocumentElement();
        } catch (Exception e) {
            // Parser setup failures and XML errors both reach the caller as IOException.
            throw new IOException(e);
        }
        String rate = root.getAttributeNS("http://www.w3.org/ns/ttml#parameter", "frameRate");
        // A frameRate that is not an integer throws NumberFormatException here and ends the whole
        // parse.
        int fps = rate.isEmpty() ? 30 : Integer.parseInt(rate.trim());
        NodeList paragraphs = root.getElementsByTagNameNS("*", "p");
        for (int i = 0; i < paragraphs.getLength(); i++) {
            Element paragraph = (Element) paragraphs.item(i);
            try {
                int begin = time(paragraph.getAttribute("begin"), fps);
                // A missing begin, or missing end and dur, gives "" to time, which throws, so the
                // caption is skipped.
                int end = paragraph.hasAttribute("end") ? time(paragraph.getAttribute("end"), fps)
                        : begin + time(paragraph.getAttribute("dur"), fps);
                StringBuilder text = new StringBuilder();
                appendText(paragraph, text);
                // Source line breaks and indentation become single spaces, and spaces beside a
                // break are then removed.
                file.add(begin, end, text.toString().replaceAll("\\s+", " ").replace(" <br />", "<br />")
                        .replace("<br /> ", "<br />").trim());
            } catch (RuntimeException e) {
                // caption without usable times: skipped
            }
        }
        return file.indexCaptions();
    }

    private static void appendText(Node node, StringBuilder text) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Comparing the local name also matches prefixed forms such as tt:br.
                if ("br".equals(child.getLocalName())) {
                    text.append("<br />");
                } else {
                    appendText(child, text);
                }
            }
        }
    }

    private static int time(String value, int fps) {
        value = value.trim();
        if (value.indexOf(':') > 0) {
            String[] parts = value.split(":");
            double seconds = Double.parseDouble(parts[2]);
            if (parts.length > 3) {
                // At 30 fps "00:00:01:15" gives 1 + 15 / 30 = 1.5 s; "00:01:02.5" gives 60000 +
                // 2500 = 62500 ms.
                seconds += Double.parseDouble(parts[3]) / fps;
            }
            return SubtitleFile.milliseconds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0)
                    + (int) Math.round(seconds * 1000);
        }
        // "1.5s" leaves unit "s" and amount 1.5, giving 1500 ms; "12f" at 25 fps gives 480. A bare
        // number or an unknown unit has index -1 and throws.
        String unit = value.replaceAll("[0-9.]", "");
        double amount = Double.parseDouble(value.substring(0, value.length() - unit.length()));
        double[] factors = {1, 1000, 60000, 3600000, 1000.0 / fps};
        return (int) Math.round(amount * factors[Arrays.asList("ms", "s", "m", "h", "f").indexOf(unit)]);
    }
}
