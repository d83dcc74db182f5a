package com.velravik.desktop.tournament;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.XmlNode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * Payout table for one range of entrant counts. Spots are held in place order and computePayouts
 * and fromXml rely on that order.
 */
public class PayoutStructure {
	// Constants for xml parsing
	public final static String payoutsTag = "payouts_by_num_entrants";
	public final static String minEntrantsTag = "min_entrants";
	public final static String maxEntrantsTag = "max_entrants";

	int minEntrants = 0;
	int maxEntrants = 0;
	List payouts = new ArrayList();
	
	public PayoutStructure(int minEntrants, int maxEntrants) {
		this.minEntrants = minEntrants;
		this.maxEntrants = maxEntrants;
	}
	
	/** Copy Constructor. */
	public PayoutStructure(PayoutStructure orig) {
		// A null source leaves a 0-0 range with no spots, so covers() is true only for 0 entrants.
		if (orig == null) {
			return;
		}
		minEntrants = orig.getMinEntrants();
		maxEntrants = orig.getMaxEntrants();
		for (int i = 0; i < orig.getPayouts().size(); i++) {
			PayoutSpot origSpot = (PayoutSpot)orig.getPayouts().get(i); 
			// Each spot is rebuilt from its fields, so setPercent on this copy's spots leaves the
			// source's spots unchanged.
			addPayout(new PayoutSpot(origSpot.getMinFinish(), origSpot.getMaxFinish(), 
					origSpot.getPercent(), origSpot.getTrophy()));
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	public boolean covers(int numEntrants) {
		return numEntrants >= minEntrants && numEntrants <= maxEntrants;
	}
	
	public boolean meetsMin(int numEntrants) {
		return minEntrants <= numEntrants;
	}
	
	public int getMinEntrants() {
		return minEntrants;
	}
	
	public int getMaxEntrants() {
		return maxEntrants;
	}
	
	public void addPayout(PayoutSpot payout) {
		if (payout == null) {
			// A missing payout is silently ignored.
			return;
		}
		payouts.add(payout);
	}
	
	/**
	 * Returns the percent of the pool for one place, taken from the first spot covering it. Unpaid
	 * places give 0.
	 */
	public double payoutFor(int place) {
		if (payouts.isEmpty()) {
			return 0;
		}
		Iterator iter = payouts.iterator();
		
		while (iter.hasNext()) {
			PayoutSpot payout = (PayoutSpot)iter.next();
			if (payout.coversPlace(place)) {
				return payout.getPercent();
			}
		}
		// if we didn't find it then return 0.
		return 0;
	}
	
	/**
	 * Computes the payout amounts (in dollars) per place.
	 * 
	 * @param prizePool  Total prize pool.
	 * @return           An array of values for each spot. Element i holds
	 * 			the amount to be paid to place #i+1.
	 */
	public double[] computePayouts(double prizePool) {
		int numPlaces = getPlaceCount();
		double[] retArray = new double[numPlaces];
		PayoutSpot lastPayoutUsed = null;
		Iterator payoutsIter = getPayouts().iterator();
		// Payouts are expected in place order
		for (int i = 1; i <= numPlaces; i++) {
			// With no spots, getPlaceCount is 0 and this loop never runs, so lastPayoutUsed is
			// never used while null.
			if (lastPayoutUsed == null && payoutsIter.hasNext()) {
				lastPayoutUsed = (PayoutSpot)payoutsIter.next();
			}
			// The iterator only moves forward. A spot listed before an earlier place is passed
			// over, and places it alone covers stay 0.
			while (!lastPayoutUsed.coversPlace(i) && payoutsIter.hasNext()) {
				lastPayoutUsed = (PayoutSpot)payoutsIter.next();
			}
			if (lastPayoutUsed.coversPlace(i)) {
				double rawPayoutPct = lastPayoutUsed.getPercent();
				// Percent becomes an amount. Example: 30 percent of a pool of 500 gives 150.
				retArray[i - 1] = rawPayoutPct / 100D * prizePool;
			}
		}
		return retArray;		
	}
	
	/**
	 * Gets the number of places paid by this structure.
	 */
	public int getPlaceCount() {
		if (payouts.isEmpty()) {
			return 0;
		}
		Iterator iter = payouts.iterator();
		int numPlaces = 0;
		while (iter.hasNext()) {
			PayoutSpot spot = (PayoutSpot)iter.next();
			// Collect the # places each spot covers.
			numPlaces += (spot.getMaxFinish()-spot.getMinFinish())+1;
		}
		return numPlaces;
	}
	
	
	public List getPayouts() {
		return payouts;
	}
	
	/**
	 * Gets the XmlNode version of this structure. Does the payout table in order.
	 */
	public XmlNode toXml() {
		XmlNode rootNode = new XmlNode(payoutsTag);
		rootNode.setAttribute(minEntrantsTag, minEntrants);
		rootNode.setAttribute(maxEntrantsTag, maxEntrants);
		Iterator payoutIter = payouts.iterator();
		while (payoutIter.hasNext()) {
			PayoutSpot spot = (PayoutSpot)payoutIter.next();
			XmlNode payoutSpotNode = spot.toXml();
			rootNode.addChild(payoutSpotNode);
		}
		return rootNode;
	}
	
	/**
	 * Creates a payout structure from an xml element.
	 */
	public static PayoutStructure fromXml(Element elem) {
		// A missing or unparseable value keeps 2, and anything below 2 is raised to 2.
		int minEntrants = 2;	// min value 2
		if (elem.hasAttribute(minEntrantsTag)) {
			try {
				minEntrants = Integer.parseInt(elem.getAttribute(minEntrantsTag));
				if (minEntrants < 2) {
					Messages.error(minEntrantsTag + " cannot be less than 2");
					minEntrants = 2;
				}
			} catch (NumberFormatException nfe) {
				Messages.error(nfe.toString());
				nfe.printStackTrace();
			}
		}
		// Integer.MAX_VALUE means no upper bound. A max below min falls back to no bound, not to
		// min.
		int maxEntrants = Integer.MAX_VALUE;
		if (elem.hasAttribute(maxEntrantsTag)) {
			try {
				maxEntrants = Integer.parseInt(elem.getAttribute(maxEntrantsTag));
				if (maxEntrants < minEntrants) { 
					Messages.error(maxEntrantsTag + " cannot be less than " + minEntrantsTag);
					maxEntrants = Integer.MAX_VALUE;
				}
			} catch (NumberFormatException nfe) {
				Messages.error(nfe.toString());
				nfe.printStackTrace();
			}
		}
		PayoutStructure retPayouts = new PayoutStructure(minEntrants, maxEntrants);
		NodeList payoutSpotNodes = elem.getElementsByTagName("payout_by_finish");
		// Each spot must start just after the previous spot's last place. A rejected spot (null)
		// does not move the start.
		int firstPlace = 1;		// first element has to start at 1st place
		for (int i = 0; i < payoutSpotNodes.getLength(); i++) {
			if (firstPlace > maxEntrants) {
				Messages.error("MaxEntrants should not be less than the previous paying spot");
				// Only the bound passed to later spots changes. The structure keeps the max it was
				// built with.
				maxEntrants = firstPlace; 
			}
			// Only create a new spot out of valid params.
			PayoutSpot newSpot = PayoutSpot.fromXml(
					(Element)payoutSpotNodes.item(i),
					firstPlace,
					maxEntrants);
			if (newSpot != null) {
				retPayouts.addPayout(newSpot);
				firstPlace = newSpot.getMaxFinish() + 1;
			}
		}
		return retPayouts;
	}
	
	/**
	 * Creates a payout structure from SAX Attributes. Only validates min/max of table.
	 */
	public static PayoutStructure fromAttributes(Attributes attribs) {
		int minEntrants = 2;	// min value 2
		String tmpStr = attribs.getValue(minEntrantsTag);
		if (tmpStr != null) { 
			minEntrants = Integer.parseInt(tmpStr);
		}
		if (minEntrants < 2) {
			Messages.error(minEntrantsTag + " cannot be less than 2");
			minEntrants = 2;
		}
		int maxEntrants = Integer.MAX_VALUE;	// max value 2^31-1, probably means no max.
		tmpStr = attribs.getValue(maxEntrantsTag);
		if (tmpStr != null) {
			maxEntrants = Integer.parseInt(tmpStr);
		}
		if (maxEntrants < minEntrants) { 
			Messages.error(maxEntrantsTag + " cannot be less than min: " + minEntrants);
			maxEntrants = Integer.MAX_VALUE;
		}
		return new PayoutStructure(minEntrants, maxEntrants);
	}
	
	@Override
	public String toString() {
		StringBuffer retStr = new StringBuffer();
		retStr.append("[" + minEntrants + "-" + maxEntrants + "]");
		return retStr.toString();
	}
	
	/**
	 * Makes sure that the percentages of the payout table add up to 100%. If not
	 * then we'll try to normalize, if we can.  Note that this only sets payouts,
	 * it doesn't add them.
	 */
	public void normalizePayouts() {
		// Weight of the payout at every place.
		double payoutWeights = 0;
		Iterator payoutIter = payouts.iterator();
		while (payoutIter.hasNext()) {
			PayoutSpot spot = (PayoutSpot)payoutIter.next();
			// Weight is percent times places. Example: 3 places at 10 percent weigh 30.
			double spotWeight = spot.getPercent() * spot.getPlaceCount();
			payoutWeights += spotWeight;
		}
		if (payoutWeights <= 0) {
			Logger2.log("ERROR: Payouts set to 0%! Changing to winner take all");
			// set first payout to 100%
			PayoutSpot firstSpot = payouts.isEmpty() ? null : (PayoutSpot)getPayouts().get(0);
			if (firstSpot != null) {
				firstSpot.setPercent(100D);
				payoutWeights = 100D * firstSpot.getPlaceCount();
			}
		}
		// If they don't add up to 100 then complain and scale them proportionally.
		final double deviation = 0.000001;
		// The tolerance keeps floating-point rounding from triggering a rescale.
		if (Math.abs(payoutWeights-100.0) > deviation) {
			Logger2.log("ERROR: Payouts don't add up to 100% (" + payoutWeights + ")");
			double adjustedWeight = 0;
			payoutIter = payouts.iterator();
			while (payoutIter.hasNext()) {
				PayoutSpot spot = (PayoutSpot)payoutIter.next();
				// Example: if all spots weigh 80 in total, a spot weighing 40 is scaled to 50.
				double spotWeight = spot.getPlaceCount() * spot.getPercent();
				// Scale up to 100%.
				double newSpotWeight = spotWeight * 100/payoutWeights;
				// Adjust for over- or under-payment on previous spot.
				adjustedWeight += newSpotWeight;
				// Once the running total passes 100, this spot is cut by the excess and rounded to
				// a whole number. Later spots go to 0 or below and are clamped to 0.
				if (adjustedWeight > 100) {
					// adjust the weight to that any subsequent spots will round to 0 if necessary.
					newSpotWeight = Math.round(newSpotWeight - (adjustedWeight-100));
				}
				if (newSpotWeight < 0) {
					newSpotWeight = 0;
				}
				// The spot's weight is spread back over its places as a per-place percent.
				spot.setPercent(newSpotWeight/spot.getPlaceCount());
			}
		}
	}
	
}
