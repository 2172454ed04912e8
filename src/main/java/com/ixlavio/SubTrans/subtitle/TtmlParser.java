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
            throw new IOException(e);
        }
        String rate = root.getAttributeNS("http://www.w3.org/ns/ttml#parameter", "frameRate");
        int fps = rate.isEmpty() ? 30 : Integer.parseInt(rate.trim());
        NodeList ps = root.getElementsByTagNameNS("*", "p");
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            try {
                int begin = time(p.getAttribute("begin"), fps);
                int end = p.hasAttribute("end") ? time(p.getAttribute("end"), fps)
                        : begin + time(p.getAttribute("dur"), fps);
                StringBuilder text = new StringBuilder();
                appendText(p, text);
                file.add(begin, end, text.toString().replaceAll("\\s+", " ").replace(" <br />", "<br />")
                        .replace("<br /> ", "<br />").trim());
            } catch (RuntimeException e) {
                // caption without usable times: skipped
            }
        }
        return file.indexCaptions();
    }

    private static void appendText(Node node, StringBuilder text) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(n.getNodeValue());
            else if (n.getNodeType() == Node.ELEMENT_NODE)
                if ("br".equals(n.getLocalName())) text.append("<br />");
                else appendText(n, text);
        }
    }

    private static int time(String s, int fps) {
        s = s.trim();
        if (s.indexOf(':') > 0) {
            String[] p = s.split(":");
            double seconds = Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Double.parseDouble(p[2]);
            if (p.length > 3) seconds += Double.parseDouble(p[3]) / fps;
            return (int) Math.round(seconds * 1000);
        }
        String unit = s.replaceAll("[0-9.]", "");
        double value = Double.parseDouble(s.substring(0, s.length() - unit.length()));
        double[] factors = {1, 1000, 60000, 3600000, 1000.0 / fps};
        return (int) Math.round(value * factors[Arrays.asList("ms", "s", "m", "h", "f").indexOf(unit)]);
    }
}
