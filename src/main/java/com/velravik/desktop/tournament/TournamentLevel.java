/*
 * Holds one tournament level's blinds, ante, stop conditions and its rebuy, add-on, break and chip
 * settings, and moves them to and from XML. parseLevel builds a level from the level element's
 * attributes, then the read methods each fill one group of settings from a child element's
 * attributes, and toXml writes the same tags back. The four stop counters are independent, and a
 * value of zero or less means unset; the reached checks, the description methods and the XML
 * writer skip unset ones. A hand_rel stop counts hands from the level's start, and
 * applyRelativeStart turns it into an absolute hand stop.
 */
package com.velravik.desktop.tournament;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.XmlNode;

import org.xml.sax.Attributes;

// One level of a tournament: blinds, ante, stop condition and optional rebuy, add-on, break and chip settings.
public class TournamentLevel {

    /**
     * Ante, blinds, rebuy and add-on amounts are doubles so they can be passed to
     * Action.formatCash and written to XML unchanged; the blinds default to 10/20.
     */
    double ante = 0.0;

    double smallBlind = 10.0;

    double bigBlind = 20.0;

    double rebuyMin = 0.0;

    double rebuyMax = 0.0;

    double rebuyChips = 0.0;

    double rebuyCost = 0.0;

    /**
     * Break length in minutes, as named by setBreakLength's parameter; zero means no break element
     * is written.
     */
    int breakLength = 0;

    int addOnChips = 0;

    double addOnCost = 0.0;

    /**
     * Minimum chip values for color-up and chip race; zero leaves the matching XML element out.
     */
    int colorUpMinChip = 0;

    int chipRaceMinChip = 0;

    /**
     * Stop counters start at -1 (unset). More than one can be set at once, and the level ends when
     * any one of them is reached.
     */
    int handsUntil = -1;

    int handRelUntil = -1;

    int minutesUntil = -1;

    int bustsUntil = -1;

    public final static String LEVEL_TAG = "level";
    private final static String REBUY_TAG = "rebuy";
    private final static String PLAY_TAG = "play";
    private final static String ADD_ON_TAG = "add_on";
    private final static String COLOR_UP_TAG = "color_up";
    private final static String CHIP_RACE_TAG = "chip_race";
    private final static String BREAK_TAG = "break";

    // this must match the constants defined below.
    private static final String[] STOP_UNITS = { "min", "hand", "bust", "hand_rel" };
    public static final int UNIT_MINUTES = 0;
    public static final int UNIT_HANDS = 1;
    public static final int UNIT_BUSTS = 2;
    public static final int UNIT_HAND_REL = 3; // hands after the previous level

    public TournamentLevel() {

    }

    /**
     * Copies only the primary stop, as chosen by getStopValue and getStopType, so a hand_rel stop
     * of 8 comes back as UNIT_HANDS and the copy gets handsUntil 8. Chip race and color-up
     * minimums keep their default of 0.
     */
    public TournamentLevel(TournamentLevel from) {
        setAnte(from.getAnte());
        setSmallBlind(from.getSmallBlind());
        setBigBlind(from.getBigBlind());

        setStopValue(from.getStopValue(), from.getStopType());

        setRebuy(from.getRebuyMin(), from.getRebuyMax(), from.getRebuyChips(), from.getRebuyCost());
        setAddOn(from.getAddOnChips(), from.getAddOnCost());
        setBreakLength(from.getBreakLength());
    }

    public double getAnte() {
        return ante;
    }

    public void setAnte(double ante) {
        this.ante = ante;
    }

    /**
     * Looks up the localized unit label by appending the STOP_UNITS entry to the message key
     * prefix.
     */
    public static String unitName(int type) {
        assert (type <= UNIT_BUSTS);

        return Messages.get("TournamentLevel." + "UnitString" + STOP_UNITS[type]);

    }

    /**
     * @return Returns the smallBlind.
     */
    public double getSmallBlind() {
        return smallBlind;
    }

    /**
     * @param smallBlind
     *            The smallBlind to set
     */
    public void setSmallBlind(double smallBlind) {
        this.smallBlind = smallBlind;
    }

    /**
     * @return Returns the bigBlind.
     */
    public double getBigBlind() {
        return bigBlind;
    }

    /**
     * @param bigBlind
     *            The bigBlind to set
     */
    public void setBigBlind(double bigBlind) {
        this.bigBlind = bigBlind;
    }

    public double getRebuyChips() {
        return rebuyChips;
    }

    public double getRebuyCost() {
        return rebuyCost;
    }

    public double getRebuyMax() {
        return rebuyMax;
    }

    public double getRebuyMin() {
        return rebuyMin;
    }

    public void setRebuy(double rebuyMin, double rebuyMax, double rebuyChips, double rebuyCost) {
        this.rebuyMin = rebuyMin;
        this.rebuyMax = rebuyMax;
        this.rebuyChips = rebuyChips;
        this.rebuyCost = rebuyCost;
    }

    public int getBreakLength() {
        return breakLength;
    }

    public void setBreakLength(int minutes) {
        this.breakLength = minutes;
    }

    public int getAddOnChips() {
        return addOnChips;
    }

    public double getAddOnCost() {
        return addOnCost;
    }

    public void setAddOn(int addOnChips, double addOnCost) {
        this.addOnChips = addOnChips;
        this.addOnCost = addOnCost;
    }

    public int getColorUpMinChip() {
        return colorUpMinChip;
    }

    public void setColorUpMinChip(int minChip) {
        this.colorUpMinChip = minChip;
    }

    public int getChipRaceMinChip() {
        return chipRaceMinChip;
    }

    public void setChipRaceMinChip(int minChip) {
        this.chipRaceMinChip = minChip;
    }

    /**
     * Sets one counter and leaves the others as they are, so a level can keep several stops; use
     * setOnlyStopValue to replace them all. An unknown unit changes nothing.
     */
    public void setStopValue(int value, int unit) {

        if (unit == UNIT_HANDS)
            setHandsUntil(value);
        if (unit == UNIT_HAND_REL)
            setHandRelUntil(value);
        if (unit == UNIT_MINUTES)
            setMinutesUntil(value);
        if (unit == UNIT_BUSTS)
            setBustsUntil(value);
    }

    public void setMinutesUntil(int minutesUntil) {
        this.minutesUntil = minutesUntil;
    }

    public void setBustsUntil(int bustsUntil) {
        this.bustsUntil = bustsUntil;
    }

    public void setHandsUntil(int handsUntil) {
        this.handsUntil = handsUntil;
    }

    public void setHandRelUntil(int handsUntil) {
        this.handRelUntil = handsUntil;
    }

    // clears all stop values and sets only the one for the given unit
    public void setOnlyStopValue(int value, int unit) {
        handsUntil = -1;
        handRelUntil = -1;
        minutesUntil = -1;
        bustsUntil = -1;

        if (unit == UNIT_MINUTES)
            minutesUntil = value;
        else if (unit == UNIT_HANDS)
            handsUntil = value;
        else if (unit == UNIT_HAND_REL)
            handRelUntil = value;
        else if (unit == UNIT_BUSTS)
            bustsUntil = value;
    }

    /**
     * @return whether or not this hand number specifies our level
     */
    public boolean handsReached(int handNumber) {
        // A counter of zero or less never matches, so an unset stop is never reached. For example,
        // with handsUntil 20, hand 19 gives false and hand 20 gives true.
        return ((handNumber >= handsUntil) && (handsUntil > 0));
    }

    /**
     * @return whether or not this minute number specifies our level
     */
    public boolean minutesReached(int minuteValue) {
        return ((minuteValue >= minutesUntil) && (minutesUntil > 0));
    }

    /**
     * @return whether or not this bust number specifies our level
     */
    public boolean bustsReached(int bustNumber) {
        return ((bustNumber >= bustsUntil) && (bustsUntil > 0));
    }

    /**
     * Builds the "until ..." text for toString. The minutes part picks the singular pattern only
     * for exactly 1 minute, and hands and busts always use the plural pattern. hand_rel is not
     * described. With no positive stop the text is the localized tournament-end message.
     */
    private String describeStops() {
        boolean aWasWritten = false;

        StringBuffer b = new StringBuffer();
        if (minutesUntil > 0) {
            if (aWasWritten)
                b.append("||");

            Object[] arguments = { new Integer(minutesUntil) };
            if (minutesUntil > 1) {
                b.append(Messages.format("TournamentLevel." + "MinutesPattern", arguments));
            } else {
                b.append(Messages.format("TournamentLevel." + "MinutePattern", arguments));
            }
            aWasWritten = true;
        }

        if (handsUntil > 0) {
            if (aWasWritten)
                b.append(" || ");
            b.append(Messages.format("TournamentLevel." + "HandsPattern",
                    new Object[] { new Integer(handsUntil) }));
            aWasWritten = true;
        }
        if (bustsUntil > 0) {
            if (aWasWritten)
                b.append(" || ");
            b.append(Messages.format("TournamentLevel." + "BustsPattern",
                    new Object[] { new Integer(bustsUntil) }));
            aWasWritten = true;
        }
        if (!aWasWritten) {
            b.append(" " + Messages.get("TournamentLevel." + "TournamentEnds"));
        }
        return b.toString();
    }

    /**
     * Returns the first positive counter in the order hand_rel, hands, minutes. Otherwise it
     * returns bustsUntil, which stays -1 unless set, so -1 is the open-level value the
     * TournamentLevels methods test for.
     */
    public int getStopValue() {
        if (handRelUntil > 0)
            return handRelUntil;
        if (handsUntil > 0)
            return handsUntil;
        if (minutesUntil > 0)
            return minutesUntil;
        return bustsUntil;
    }

    /**
     * Both hand counters map to UNIT_HANDS, and bust is the fallback, so an open level also
     * reports UNIT_BUSTS.
     */
    public int getStopType() {
        if ((handsUntil > 0) || (handRelUntil > 0))
            return UNIT_HANDS;
        if (minutesUntil > 0)
            return UNIT_MINUTES;
        return UNIT_BUSTS;
    }

    /**
     * Subtracts the current counts from each set stop. For example, minutesUntil 30 with minutes
     * 29 gives remaining 1 and the singular pattern. The parts are joined with the localized OR
     * and end with the before-level-ends text, or with the until-tournament-ends text when no stop
     * is set.
     */
    public String describeRemaining(int hand, int minutes, int busts) {

        boolean aWasWritten = false;

        StringBuffer b = new StringBuffer();
        if (minutesUntil > 0) {
            if (aWasWritten)
                b.append(" " + Messages.get("TournamentLevel." + "OR") + " ");
            int remaining = minutesUntil - minutes;
            Object[] arguments = { new Integer(remaining) };
            if (remaining == 1) {
                b.append(Messages.format("TournamentLevel." + "MinutePattern", arguments));
            } else {
                b.append(Messages.format("TournamentLevel." + "MinutesPattern", arguments));
            }

            aWasWritten = true;
        }

        if (handsUntil > 0) {
            if (aWasWritten)
                b.append(" " + Messages.get("TournamentLevel." + "OR") + " ");
            int remaining = handsUntil - hand;

            Object[] arguments = { new Integer(remaining) };
            if (remaining == 1) {
                b.append(Messages.format("TournamentLevel." + "HandPattern", arguments));
            } else {
                b.append(Messages.format("TournamentLevel." + "HandsPattern", arguments));
            }

            aWasWritten = true;
        }
        if (bustsUntil > 0) {
            if (aWasWritten)
                b.append(" " + Messages.get("TournamentLevel." + "OR") + " ");
            int remaining = bustsUntil - busts;

            Object[] arguments = { new Integer(remaining) };
            if (remaining == 1) {
                b.append(Messages.format("TournamentLevel." + "BustPattern", arguments));
            } else {
                b.append(Messages.format("TournamentLevel." + "BustsPattern", arguments));
            }

            aWasWritten = true;
        }
        if (!aWasWritten) {
            b.append(" " + Messages.get("TournamentLevel." + "UntilTournamentEnds"));
        } else {
            b.append(" " + Messages.get("TournamentLevel." + "BeforeLevelEnds"));
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return "[" + Action.formatCash(getAnte()) + ", " + Action.formatCash(getSmallBlind())
                + ", " + Action.formatCash(getBigBlind()) + "]" + " until " + describeStops();
    }

    /**
     * Only the chip amount decides, so a rebuy with a cost but zero chips counts as no rebuy.
     */
    public boolean hasRebuy() {
        return (getRebuyChips() > 0);
    }

    public boolean hasAddOn() {
        return (getAddOnChips() > 0);
    }

    // ***************************************************************

    public XmlNode toXml() {
        // Ante and blinds are always written as attributes. Every other child element is written
        // only when its values are nonzero or positive, and each positive stop counter gets its
        // own play element.
        XmlNode level = new XmlNode(LEVEL_TAG);

        level.setAttribute("ante", getAnte());
        level.setAttribute("small_blind", getSmallBlind());
        level.setAttribute("big_blind", getBigBlind());

        // The rebuy element is written if any one of its four numbers is nonzero, matching
        // readRebuy, which reads missing values as 0.
        if ((getRebuyMin() != 0) || (getRebuyMax() != 0) || (getRebuyChips() != 0)
                || (getRebuyCost() != 0)) {
            XmlNode rebuy = new XmlNode(REBUY_TAG);
            rebuy.setAttribute("min", getRebuyMin());
            rebuy.setAttribute("max", getRebuyMax());
            rebuy.setAttribute("chips", getRebuyChips());
            rebuy.setAttribute("cost", getRebuyCost());

            level.addChild(rebuy);
        }

        if (minutesUntil > 0) {
            XmlNode play = new XmlNode(PLAY_TAG);
            play.setAttribute("until", minutesUntil);
            play.setAttribute("until_units", STOP_UNITS[UNIT_MINUTES]);
            level.addChild(play);
        }

        if (bustsUntil > 0) {
            XmlNode play = new XmlNode(PLAY_TAG);
            play.setAttribute("until", bustsUntil);
            play.setAttribute("until_units", STOP_UNITS[UNIT_BUSTS]);
            level.addChild(play);
        }

        if (handRelUntil > 0) {
            XmlNode play = new XmlNode(PLAY_TAG);
            play.setAttribute("until", handRelUntil);
            play.setAttribute("until_units", STOP_UNITS[UNIT_HAND_REL]);
            level.addChild(play);
        }

        if (handsUntil > 0) {
            XmlNode play = new XmlNode(PLAY_TAG);
            play.setAttribute("until_units", STOP_UNITS[UNIT_HANDS]);
            play.setAttribute("until", handsUntil);
            level.addChild(play);
        }

        if (breakLength > 0) {
            XmlNode play = new XmlNode(BREAK_TAG);
            play.setAttribute("length", breakLength);
            level.addChild(play);
        }
        if ((addOnChips > 0) || (addOnCost > 0)) {
            XmlNode addOn = new XmlNode(ADD_ON_TAG);
            addOn.setAttribute("chips", addOnChips);
            addOn.setAttribute("cost", addOnCost);
            level.addChild(addOn);
        }
        if (chipRaceMinChip > 0) {
            XmlNode chipRace = new XmlNode(CHIP_RACE_TAG);
            chipRace.setAttribute("min_chip", chipRaceMinChip);
            level.addChild(chipRace);
        }
        if (colorUpMinChip > 0) {
            XmlNode colorUp = new XmlNode(COLOR_UP_TAG);
            colorUp.setAttribute("min_chip", colorUpMinChip);
            level.addChild(colorUp);
        }

        return level;
    }

    /**
     * Reads only ante and blinds; a missing attribute keeps the field default (0, 10, 20). A
     * malformed number throws NumberFormatException, because none is caught here.
     */
    public static TournamentLevel parseLevel(Attributes attributes) {
        TournamentLevel level = new TournamentLevel();

        String text = attributes.getValue("ante");
        if (text != null) {
            level.setAnte(Double.parseDouble(text));
        }

        text = attributes.getValue("small_blind");
        if (text != null) {
            level.setSmallBlind(Double.parseDouble(text));
        }

        text = attributes.getValue("big_blind");
        if (text != null) {
            level.setBigBlind(Double.parseDouble(text));
        }

        return level;
    }

    /**
     * Each missing or malformed attribute becomes 0, so the setRebuy call always replaces all four
     * rebuy values.
     */
    public void readRebuy(Attributes attribs) {
        double min = readAmount(attribs, "min");
        double max = readAmount(attribs, "max");
        double amt = readAmount(attribs, "chips");
        double cost = readAmount(attribs, "cost");

        setRebuy(min, max, amt, cost);
    }

    /**
     * Trims the text before parsing. A malformed value is logged with the key name and read as 0,
     * so one bad attribute does not stop the rest of the rebuy from loading.
     */
    private static double readAmount(Attributes attribs, String keyName) {

        String s = attribs.getValue(keyName);

        double val = 0.0;
        if (s != null) {
            try {
                val = Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                Messages.logError("rebuy: bad " + keyName + " value [" + s + "]");
                val = 0;
            }
        }

        return val;
    }

    /**
     * Returns without changes when until is missing or is -1, or when until_units is missing. A
     * non-numeric until throws NumberFormatException.
     */
    public void readStop(Attributes attribs) {
        String s;

        int value = -1;
        s = attribs.getValue("until");
        if (s != null) {
            value = Integer.parseInt(s);
        }
        if (value == -1) {
            // shouldn't really be using <stop> without both
            // value and type
            return;
        }

        String cond = null;
        s = attribs.getValue("until_units");
        if (s != null) {
            cond = s;
        } else
            return;

        int unit = -1;

        // A linear search maps the unit string to its index; an unknown string leaves unit at -1,
        // which reaches the default branch.
        for (int i = 0; i < STOP_UNITS.length; i++) {
            if (cond.equals(STOP_UNITS[i])) {
                unit = i;
                break;
            }
        }
        switch (unit) {
        case UNIT_MINUTES:
            setMinutesUntil(value);
            break;
        case UNIT_HANDS:
            setHandsUntil(value);
            break;
        case UNIT_BUSTS:
            setBustsUntil(value);
            break;
        case UNIT_HAND_REL:
            setHandRelUntil(value);
            break;
        default:
            Messages.logError("DON'T KNOW WHAT TYPE OF STOPPING CONDITION THAT IS!");
            break;
        }
    }

    /**
     * A missing length leaves the current break length unchanged, and a non-numeric one throws
     * NumberFormatException.
     */
    public void readBreak(Attributes attribs) {
        int len = -1;

        String s = attribs.getValue("length");
        if (s != null) {
            setBreakLength(Integer.parseInt(s));
        } else {
            return;
        }
    }

    /**
     * Both chips and cost must be present before anything is set; otherwise an error is logged and
     * the add-on stays as it was.
     */
    public void readAddOn(Attributes attribs) {
        String s;

        s = attribs.getValue("chips");
        if (s != null) {
            int chips = Integer.parseInt(s);
            s = attribs.getValue("cost");
            if (s != null) {
                double cost = Double.parseDouble(s);
                setAddOn(chips, cost);
                return;
            }
        }
        Messages.logError("levels addon error");
    }

    /**
     * Without min_chip the field is left unchanged. The same holds for readColorUp.
     */
    public void readChipRace(Attributes attribs) {
        String s;

        s = attribs.getValue("min_chip");
        if (s != null) {
            int min_chip = Integer.parseInt(s);
            setChipRaceMinChip(min_chip);
        }
    }

    public void readColorUp(Attributes attribs) {
        String s;

        s = attribs.getValue("min_chip");
        if (s != null) {
            int min_chip = Integer.parseInt(s);
            setColorUpMinChip(min_chip);
        }
    }

    /**
     * Turns a relative stop into an absolute one. For example, handRelUntil 10 with handNum 45
     * gives handsUntil 55. It then clears handRelUntil, so a second call does nothing.
     */
    public void applyRelativeStart(int handNum) {
        if (handRelUntil > 0) {
            handsUntil = handRelUntil + handNum;
            handRelUntil = -1;
        }
    }

}
