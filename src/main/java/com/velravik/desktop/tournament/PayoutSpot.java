/*
 * Models one payout row and moves it to and from XML. toXml writes every field, and fromElement
 * reads a row with defaults for missing attributes. fromXml also puts the row right after the
 * place the previous rows reached and rejects a row that breaks that sequence.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.XmlNode;

import org.w3c.dom.Element;

/**
 * One row of a payout table: the finishing places minFinish..maxFinish (both inclusive) are each
 * paid percent of the prize pool, or, for type 1 (a gross row of the clock's payout editor), that
 * amount. Written as {@code <payout_by_finish min_finish max_finish percent type/>}.
 */
public class PayoutSpot {

	public final static String SPOT_TAG = "payout_by_finish";

	int minFinish;
	int maxFinish;
	double percent;
	/**
	 * Holds the row's type; getTrophy and getType both return it, and toXml writes it as type.
	 */
	int trophy;

	public PayoutSpot(int minFinish, int maxFinish, double percent, int trophy) {
		this.minFinish = minFinish;
		this.maxFinish = maxFinish;
		this.percent = percent;
		this.trophy = trophy;
	}

	public int getMinFinish() {
		return minFinish;
	}

	public int getMaxFinish() {
		return maxFinish;
	}

	public int getStart() {
		return minFinish;
	}

	public int getEnd() {
		return maxFinish;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	/** The kind of the value: 0 a percent of the pool, 1 an amount. */
	public int getTrophy() {
		return trophy;
	}

	public int getType() {
		return trophy;
	}

	public boolean coversPlace(int place) {
		return place >= minFinish && place <= maxFinish;
	}

	/** The number of places the row pays, e.g. 3 for places 4 to 6. */
	public int getPlaceCount() {
		return maxFinish - minFinish + 1;
	}

	public int getCount() {
		return getPlaceCount();
	}

	public XmlNode toXml() {
		XmlNode node = new XmlNode(SPOT_TAG);
		node.setAttribute("min_finish", minFinish);
		node.setAttribute("max_finish", maxFinish);
		node.setAttribute("percent", percent);
		node.setAttribute("type", trophy);
		return node;
	}

	/**
	 * Reads a row as written by toXml. A missing min_finish starts at 1 and a missing max_finish
	 * pays one place.
	 */
	public static PayoutSpot fromElement(Element elem) {
		// Defaults: a bare element reads as place 1 to 1 at 0 percent, of type 0.
		int min = elem.hasAttribute("min_finish") ? XmlNode.getIntAttr(elem, "min_finish") : 1;
		int max = elem.hasAttribute("max_finish") ? XmlNode.getIntAttr(elem, "max_finish") : min;
		double percent = elem.hasAttribute("percent") ? XmlNode.getDoubleAttr(elem, "percent") : 0;
		int type = elem.hasAttribute("type") ? XmlNode.getIntAttr(elem, "type") : 0;
		return new PayoutSpot(min, max, percent, type);
	}

	/**
	 * Reads a row of a payout structure, which must start at firstPlace and end at or before
	 * maxEntrants; a row that does not, or has a negative percent, is logged and gives null.
	 */
	public static PayoutSpot fromXml(Element elem, int firstPlace, int maxEntrants) {
		PayoutSpot spot;
		try {
			spot = fromElement(elem);
		} catch (NumberFormatException e) {
			Messages.error("payout: " + e);
			return null;
		}
		// Missing places are taken from firstPlace rather than fromElement's 1, e.g. firstPlace 4
		// with neither attribute gives the row 4..4; a given max_finish is kept.
		if (!elem.hasAttribute("min_finish")) {
			spot.minFinish = firstPlace;
			if (!elem.hasAttribute("max_finish")) {
				spot.maxFinish = firstPlace;
			}
		}
		// With firstPlace 4 and maxEntrants 9, a row 4..6 passes, 5..6 fails for leaving a gap,
		// 6..4 fails for being reversed, and 4..10 fails for paying more places than there are
		// entrants.
		if (spot.minFinish != firstPlace || spot.maxFinish < spot.minFinish
				|| spot.maxFinish > maxEntrants || spot.percent < 0) {
			// The message names the last place the previous rows covered, firstPlace - 1.
			Messages.error("payout places " + spot.minFinish + "-" + spot.maxFinish
					+ " do not follow place " + (firstPlace - 1));
			return null;
		}
		return spot;
	}
}
