/*
 * Builds an XML element in memory from a tag, string-valued attributes, optional text and child
 * nodes, and serialises the tree through recursive toString calls that escape attribute values and
 * text. Static helpers read typed attribute values from a DOM Element. A per-node pretty flag,
 * pushed down the tree by setPretty, adds line breaks and spaces.
 */
package com.velravik.desktop.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class XmlNode
{
	// tag name
	private String tag;
	// text in node
	private String text;
	// maps String -> String
	private HashMap attributes = new HashMap();
	// children are ArrayList of xmlnodes
	private ArrayList children = new ArrayList();
	// pretty print with newlines and spaces
	private boolean pretty = false;

	public XmlNode(String tag)
	{
		this.tag = tag;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setAttribute(String name, String value)
	{
		attributes.put(name, value);
	}
	
	/**
	 * A null object is ignored, leaving any earlier value for that name in place.
	 */
	public void setAttribute(String name, Object o)
	{
		if (o != null) 
		{
			attributes.put(name, o.toString());
		}
	}
	
	public void setAttribute(String name, int i)
	{
		attributes.put(name, Integer.toString(i));
	}

	public void setAttribute(String name, double d)
	{
		attributes.put(name, Double.toString(d));
	}

	public void setAttribute(String name, float f)
	{
		attributes.put(name, Float.toString(f));
	}

	public void setAttribute(String name, long l)
	{
		attributes.put(name, Long.toString(l));
	}

	public void setAttribute(String name, short s)
	{
		attributes.put(name, Short.toString(s));
	}

	public void setAttribute(String name, byte b)
	{
		attributes.put(name, Byte.toString(b));
	}

	public void setAttribute(String name, char c)
	{
		attributes.put(name, Character.toString(c));
	}

	public void setAttribute(String name, boolean b)
	{
		attributes.put(name, Boolean.toString(b));
	}

	public void addChild(XmlNode child)
	{
		children.add(child);
	}

	public void print(PrintStream out)
	{
		out.print(this.toString());
	}

	@Override
	public String toString()
	{
		// With no children and null text the element self-closes, as in <a x="1"/>; empty text
		// still gives <a></a>.
		boolean terminate = (children.size() == 0 && text == null);

		StringBuffer sb = new StringBuffer();
		sb.append('<');
		sb.append(tag);
		// Attributes come out in HashMap iteration order, not the order they were set.
		Iterator iter = attributes.keySet().iterator();
		while (iter.hasNext())
		{
			sb.append(' ');
			String attr = (String) iter.next();
			sb.append(attr);
			sb.append('=');
			sb.append('"');
			sb.append(escape((String) attributes.get(attr)));
			sb.append('"');
		}
		if (terminate)
		{
			sb.append('/');
		}
		sb.append('>');
		// In pretty mode a line break follows every opening or self-closing tag, and a single
		// space precedes each child.
		if (pretty)
			sb.append('\n');
		if (text != null)
		{
			sb.append(escape(text));
		}
		iter = children.iterator();
		while (iter.hasNext())
		{
			if (pretty)
				sb.append(' ');
			sb.append(((XmlNode) iter.next()).toString());
		}
		if (!terminate)
		{
			sb.append('<');
			sb.append('/');
			sb.append(tag);
			sb.append('>');
			if (pretty)
				sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Replaces quote, ampersand and the angle brackets with entities. Characters from 0xA0 upward
	 * become decimal references, for example 0xE9 becomes &#233;. Everything below 0xA0 is copied
	 * unchanged. A null string returns null.
	 */
	public static String escape(String str)
	{
		if (str == null)
		{
			return null;
		}
		StringBuffer result = new StringBuffer(str.length());
		int len = str.length();
		for (int i = 0; i < len; ++i)
		{
			char ch = str.charAt(i);
			if (ch == '"')
			{
				result.append("&quot;");
			} else if (ch == '&')
			{
				result.append("&amp;");
			} else if (ch == '<')
			{
				result.append("&lt;");
			} else if (ch == '>')
			{
				result.append("&gt;");
			} else
			{
				int na = 0xffff & ch;
				// A valid surrogate pair becomes one reference for the full code point, so U+1F600
				// gives &#128512; and the low half is skipped; a lone surrogate is escaped by its
				// own char value.
				if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(str.charAt(i + 1)))
				{
					na = Character.toCodePoint(ch, str.charAt(++i));
				}
				if (na < 0xa0)
				{ // Characters below 0xa0 are kept as is
					result.append(ch);
				} else
				{ // Everything else gets escaped
					result.append("&#").append(new Integer(na).toString()).append(';');
				}
			}
		}
		return result.toString();
	}

	/**
	 * An absent attribute comes back from the DOM as an empty string.
	 */
	public static String getAttr(Element el, String attr)
	{
		return el.getAttribute(attr);
	}

	/**
	 * True only for "true" in any letter case, so an absent attribute gives false.
	 */
	public static boolean getBoolAttr(Element el, String attr)
	{
		return Boolean.valueOf(el.getAttribute(attr)).booleanValue();
	}

	/**
	 * Throws NumberFormatException for an absent or non-numeric attribute, as do the long and
	 * double readers.
	 */
	public static int getIntAttr(Element el, String attr)
	{
		return Integer.parseInt(el.getAttribute(attr));
	}

	public static long getLongAttr(Element el, String attr)
	{
		return Long.parseLong(el.getAttribute(attr));
	}

	public static double getDoubleAttr(Element el, String attr)
	{
		return Double.parseDouble(el.getAttribute(attr));
	}

	/**
	 * Applies to the children present now; nodes added later keep their own flag.
	 */
	public void setPretty(boolean pretty)
	{
		this.pretty = pretty;
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			((XmlNode) iter.next()).setPretty(pretty);
		}
	}
}
