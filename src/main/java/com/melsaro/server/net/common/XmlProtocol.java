/*
 * Writes messages as strings and reads them back as DOM. tag and plainTag build single elements
 * that callers join into one line. parseXml turns a received line into a Document, and the attr
 * readers and list readers pull typed values out of its elements. The class holds no fields, and
 * each call builds what it needs.
 */
package com.melsaro.server.net.common;

import com.biotools.meerkat.Card;
import com.calrevia.server.core.common.PlayerSeat;
import com.velravik.desktop.util.Logger2;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base of the one-line XML protocols (lobby-room and room-client): builds elements from name and
 * attribute pairs, and reads a message back into a DOM document with typed attribute readers.
 * Values are written as given (callers escape them); booleans are read as true for "t" or "true".
 * The second set of names (buildElement, buildTag, parseDocument, get*) is the room-client
 * protocol's vocabulary for the same members.
 */
public class XmlProtocol
{
    /**
     * An element with attributes from name/value pairs: self-closed ("<a k="v"/>") or opened
     * ("<a k="v">").
     */
    public String tag(boolean selfClose, String name, String... pairs)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(name);
        // Pairs are read two at a time, and a trailing name without a value is dropped, so
        // tag(true, "a", "k", "v", "x") gives <a k="v"/>.
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            sb.append(' ').append(pairs[i]).append("=\"").append(pairs[i + 1]).append('"');
        }
        sb.append(selfClose ? "/>" : ">");
        return sb.toString();
    }

    /**
     * "<a/>", "<a>" or, with closing set, "</a>".
     */
    public String plainTag(boolean selfClose, String name, boolean closing)
    {
        // selfClose wins over closing: plainTag(true, "a", true) gives "<a/>".
        if (selfClose)
        {
            return "<" + name + "/>";
        }
        return (closing ? "</" : "<") + name + ">";
    }

    /**
     * The message as a document, or null when it is not well-formed XML.
     */
    public Document parseXml(String xml)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature set, a message carrying a DOCTYPE declaration fails to parse and
            // comes back as null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e)
        {
            // The whole failing line is logged, while callers only see the null.
            Logger2.warn("bad XML [" + xml + "]: " + e);
            return null;
        }
    }

    public String attrString(Element el, String name)
    {
        return el.getAttribute(name);
    }

    public int attrInt(Element el, String name)
    {
        // A missing or non-numeric attribute throws NumberFormatException here and in attrLong and
        // attrDouble; nothing is caught.
        return Integer.parseInt(el.getAttribute(name));
    }

    public long attrLong(Element el, String name)
    {
        return Long.parseLong(el.getAttribute(name));
    }

    public double attrDouble(Element el, String name)
    {
        return Double.parseDouble(el.getAttribute(name));
    }

    public boolean attrBool(Element el, String name)
    {
        String v = el.getAttribute(name);
        // Only an exact "t", or "true" in any case, is true; "T" or "yes" reads as false.
        return v.equals("t") || v.equalsIgnoreCase("true");
    }

    /**
     * The seats of the py children.
     */
    public List parsePlayers(Element el)
    {
        List result = new ArrayList();
        // getElementsByTagName finds py elements at any depth below el, in document order, not
        // just direct children.
        NodeList nodes = el.getElementsByTagName("py");
        for (int i = 0; i < nodes.getLength(); i++)
        {
            // Each py element is handed whole to PlayerSeat, which reads its own attributes.
            result.add(new PlayerSeat((Element)nodes.item(i)));
        }
        return result;
    }

    /**
     * The cards of the cd children (attribute v).
     */
    public List getCards(Element el)
    {
        List result = new ArrayList();
        // Unlike parsePlayers, only direct children are scanned, and other node types such as text
        // are skipped.
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            if (n instanceof Element && n.getNodeName().equals("cd"))
            {
                result.add(new Card(((Element)n).getAttribute("v")));
            }
        }
        return result;
    }

    /**
     * This method and those below only delegate, so a change to the attr or tag methods affects
     * both vocabularies.
     */
    public String buildElement(boolean selfClose, String name, String... pairs)
    {
        return tag(selfClose, name, pairs);
    }

    public String buildTag(boolean selfClose, String name, boolean closing)
    {
        return plainTag(selfClose, name, closing);
    }

    public Document parseDocument(String xml)
    {
        return parseXml(xml);
    }

    public String getString(Element el, String name)
    {
        return attrString(el, name);
    }

    public int getInt(Element el, String name)
    {
        return attrInt(el, name);
    }

    public long getLong(Element el, String name)
    {
        return attrLong(el, name);
    }

    public double getDouble(Element el, String name)
    {
        return attrDouble(el, name);
    }

    public boolean getBoolean(Element el, String name)
    {
        return attrBool(el, name);
    }

    public List getPlayers(Element el)
    {
        return parsePlayers(el);
    }
}
