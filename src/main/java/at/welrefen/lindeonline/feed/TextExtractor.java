/*
 * Works as a TagSoup SAX writer that serializes the parsed markup into an in-memory StringWriter
 * and also collects the plain character content in text. startDocument must run before any other
 * callback, because it creates both buffers and resets the separator flags. The html and body tags
 * are left out of the written output and do not cause word separation.
 */
package at.welrefen.lindeonline.feed;

import java.io.StringWriter;

import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// --- TextExtractor: ContentHandler die zusätzlich den reinen Inhalt jedes Elements in StringBuilder speichert
public final class TextExtractor extends XMLWriter {
    /**
     * Der extrahierte Text
     */
    public StringBuilder text = null;
    StringWriter writer = null;
    private boolean startedElement = false;
    private boolean endedElement = false;

    public TextExtractor() {
        // The written markup has no XML declaration and declares UTF-8 as its encoding.
        this.setOutputProperty(XMLWriter.OMIT_XML_DECLARATION, "yes");
        this.setOutputProperty(XMLWriter.ENCODING, "utf-8");
    }

    public final void characters(final char ch[], final int start, final int length)
            throws SAXException {
        // A single space goes in only when an element has started or ended since the last text run
        // and some text is already collected. For example, <b>x</b>y gives "x y", while two text
        // runs with no tag between them are joined without a space.
        if (startedElement || endedElement) {
            if (text.length() > 0) {
                text.append(" ");
            }
            startedElement = false;
            endedElement = false;
        }
        text.append(ch, start, length);
        super.characters(ch, start, length);
    }

    public final void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
        if (!qName.equals("html") && !qName.equals("body")) {
            endedElement = true;
            super.endElement(uri, localName, qName);
        }
    }

    public final void startDocument() throws SAXException {
        super.startDocument();
        text = new StringBuilder(7000);
        writer = new StringWriter(8000);
        setOutput(writer);
        startedElement = false;
        endedElement = false;
    }

    public final void startElement(final String uri, final String localName,
                                   final String qName, final Attributes atts) throws SAXException {
        if (!qName.equals("html") && !qName.equals("body")) {
            startedElement = true;
            super.startElement(uri, localName, qName, atts);
        }
    }
}
