/*
 * Holds one add-on offer (level, count, chips, cost) and converts it to and from XML. toXml writes
 * a self-closing addOn element with the four values as attributes. fromElement reads them back
 * from a DOM element and fromAttributes from SAX attributes. Both need all four attributes.
 * fromElement logs any missing or unparseable value and returns null, while fromAttributes returns
 * null only for a missing one.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.app.Messages;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * An add-on offered at a tournament level: how many, how many chips, and the cost.
 */
public class AddOn {
	int level;
	int num;
	double chips;
	double cost;
	
	/**
	 * Package-private, so code outside this package gets instances from fromElement or
	 * fromAttributes.
	 */
	AddOn(int level, int num, double chips, double cost) {
		this.level = level;
		this.num = num;
		this.chips = chips;
		this.cost = cost;
	}

	public int getLevel() {
		return level;
	}

	public int getNum() {
		return num;
	}

	public double getChips() {
		return chips;
	}

	public double getCost() {
		return cost;
	}
	
	public String toXml() {
		StringBuffer s = new StringBuffer();
		s.append("<addOn");
		// Values are concatenated in Java's default text form, so chips 1500 is written as
		// chips="1500.0", which Double.parseDouble reads back unchanged.
		s.append(" level=\"" + getLevel() + "\"");
		s.append(" num=\"" + getNum() + "\"");
		s.append(" chips=\"" + getChips() + "\"");
		s.append(" cost=\"" + getCost() + "\"");
		s.append(" />");
		return s.toString();
	}
	
	public static AddOn fromElement(Element element) {
		
		// Each attribute step runs only while ok is still true, so after the first failure the
		// later attributes are skipped and only that first problem is logged.
		boolean ok = true;
		AddOn addOn = null;
		
		// variables we will want to extract from the element
		// and throw into the AddOn constructor
		int level = -1;
		// These -1 values never reach a returned object, because the AddOn is built only when
		// every step succeeded.
		int num = -1;
		double chips = -1.0;
		double cost = -1.0;
		
		if (ok)
			if (element.hasAttribute("level")) {
				try {
					level = Integer.parseInt(element.getAttribute("level"));
				} catch (Exception e) {
					Messages.log("Can't parse an integer level out of the addOnElement!");
					Messages.log(element.toString());
					e.printStackTrace();
					ok = false;
				}
			} else {
				Messages.log("No level with addOn element!");
				Messages.log(element.toString());
				ok = false;
			}
			
		// ------------------------------------------------
		
		if (ok)
			if (element.hasAttribute("num")) {
				try {
					num = Integer.parseInt(element.getAttribute("num"));
				} catch (Exception e) {
					Messages.log("Can't parse an integer #of addOns out of the addOnElement!");
					Messages.log(element.toString());
					e.printStackTrace();
					ok = false;
				}
			} else {
				Messages.log("No #of addOns with rebuy element!");
				Messages.log(element.toString());
				ok = false;
			}
			
		// ------------------------------------------------
		
		if (ok)
			if (element.hasAttribute("chips")) {
				try {
					chips = Double.parseDouble(element.getAttribute("chips"));
				} catch (Exception e) {
					Messages.log("Can't parse a legal double #of chips out of the addOnElement!");
					Messages.log(element.toString());
					e.printStackTrace();
					ok = false;
				}
			} else {
				Messages.log("No chips with addOn element!");
				Messages.log(element.toString());
				ok = false;
			}
		
		// ------------------------------------------------
		
		if (ok)
			if (element.hasAttribute("cost")) {
				try {
					cost = Double.parseDouble(element.getAttribute("cost"));
				} catch (Exception e) {
					Messages.log("Can't parse a legal double cost out of the addOnElement!");
					Messages.log(element.toString());
					e.printStackTrace();
					ok = false;
				}
			} else {
				Messages.log("No cost with addOn element!");
				Messages.log(element.toString());
				ok = false;
			}

		if (ok)
			addOn = new AddOn(level, num, chips, cost);
		// Null means at least one attribute was missing or malformed.
		return addOn;
	}
	
	public static AddOn fromAttributes(Attributes attributes) {
		String text;
		int level, num;
		double chips, cost;
		AddOn addOn = null;

		// SAX getValue returns null for an absent attribute, which is how a missing field is
		// detected here.
		text = attributes.getValue("level");
		if (text != null)
			level = Integer.parseInt(text);
		else {
			Messages.log("AddOn parse err: level");
			return null;
		}

		text = attributes.getValue("num");
		if (text != null)
			num = Integer.parseInt(text);
		else {
			Messages.log("AddOn parse err: num");
			return null;
		}

		text = attributes.getValue("chips");
		if (text != null)
			chips = Double.parseDouble(text);
		else {
			Messages.log("AddOn parse err: chips");
			return null;
		}

		text = attributes.getValue("cost");
		if (text != null)
			cost = Double.parseDouble(text);
		else {
			Messages.log("AddOn parse err: cost");
			return null;
		}

		addOn = new AddOn(level, num, chips, cost);
		return addOn;
	}
}
