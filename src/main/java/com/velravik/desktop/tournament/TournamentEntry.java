package com.velravik.desktop.tournament;

import com.biotools.meerkat.Player;
import com.velravik.desktop.ai.RuleBasedPlayer;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.Logger2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * One player's record in a tournament: name, chip count, finishing place, payout, and optional
 * lists of rebuys and add-ons plus bust details. Place -1 and payout -1.0 mean not yet assigned.
 */
public class TournamentEntry {

    String name;

    int place;

    double chips, payout;

    Player player;

    /**
     * Stays null until the first rebuy is added, so getRebuys can return null and callers must
     * check; getRebuyCount reports 0 in that case.
     */
    List rebuys = null;

    List addons = null;

    /**
     * Null until a bust is recorded or parsed; getBustValue turns null into -1.0 for ranking.
     */
    BustInfo bustInfo = null;

    public TournamentEntry(String name, double chips, Player player) {
        this.name = name;
        this.chips = chips;
        this.player = player;
        this.place = -1;
        this.payout = -1.0;
    }

    public String getName() {
        return this.name;
    }

    public double getChips() {
        return this.chips;
    }

    public void setPlayer(Player p) {
        this.player = p;
    }

    public Player getPlayer() {
        return this.player;
    }

    /**
     * Always replaces the current player: with the opponent's player type when the name is known,
     * otherwise with a RuleBasedPlayer so the entry never ends up without a player.
     */
    public void resolvePlayer() {
        Opponent opp = Opponent.lookup(this.getName());
        if (opp == null) {
            Logger2.error("OppInfo cannot be found for " + this.name);
            Logger2.error("Creating DummyPlayer as substitute");
            this.player = new RuleBasedPlayer();
        } else {
            Player player = Opponent.createPlayer(opp.getPlayerType());
            this.player = player;
        }
    }

    public int getPlace() {
        return this.place;
    }

    public double getPayout() {
        return this.payout;
    }

    public int getRebuyCount() {
        if (this.rebuys == null) {
            return 0;
        } else {
            return this.rebuys.size();
        }
    }

    public List getRebuys() {
        return rebuys;
    }

    public void addRebuy(int level, int clockTime, double cost, double chips) {
        Rebuy rebuy = new Rebuy(level, clockTime, cost, chips);
        this.addRebuyEntry(rebuy);
    }

    public void addRebuyEntry(Rebuy value) {
        if (this.rebuys == null) {
            this.rebuys = new ArrayList();
        }
        this.rebuys.add(value);
    }

    public List getAddons() {
        return addons;
    }

    public void addAddon(int level, int clockTime, double cost, double chips) {
        AddOn addon = new AddOn(level, clockTime, cost, chips);
        this.addAddonEntry(addon);
    }

    /**
     * Linear scan over recorded add-ons; true if any was taken at the given level, false when none
     * were ever recorded.
     */
    public boolean hasAddon(int level) {
        if (this.addons == null) {
            return false;
        }

        int i;
        for (i = 0; i < this.addons.size(); i++) {
            AddOn temp = (AddOn) this.addons.get(i);
            if (temp.getLevel() == level) {
                return true;
            }
        }
        return false;
    }

    public void addAddonEntry(AddOn value) {
        if (this.addons == null) {
            this.addons = new ArrayList();
        }
        this.addons.add(value);
    }

    public void setChips(double chps) {
        this.chips = chps;
    }

    public void setPlace(int pl) {
        this.place = pl;
    }

    public void setPayout(double pay) {
        this.payout = pay;
    }

    public BustInfo getBustInfo() {
        return this.bustInfo;
    }

    /**
     * The first call creates the BustInfo; later calls overwrite the values in that same object
     * rather than adding another.
     */
    public void addBustEntry(int level, double chipsAtStartOfHand) {
        if (this.bustInfo == null) {
            this.bustInfo = new BustInfo();
        }
        this.bustInfo.setValues(level, chipsAtStartOfHand);
    }

    public void setBustInfo(BustInfo binfo) {
        this.bustInfo = binfo;
    }

    /**
     * -1.0 when no bust is recorded, so in the descending comparison such an entry ranks below any
     * entry whose recorded start-of-hand chips are greater than -1.
     */
    private double getBustValue() {
        if (this.bustInfo == null) {
            return -1.0;
        } else {
            return bustInfo.chipsAtStartOfHand;
        }
    }

    public String toString() {
        // Chips are rounded to one decimal and the name, chips and place are padded to widths 10,
        // 10 and 7 to line up as columns.
        String cs = new Double(Logger.round(this.chips, 1)).toString();
        String py = new Integer(this.place).toString();
        String block = Logger.pad(this.getName(), 10);
        return block + " " + Logger.pad(cs, 10) + " " + Logger.pad(py, 7);
    }

    /**
     * Compares two doubles.
     * 
     * @param d1 the first double to compare
     * @param d2 the second double to compare
     * @return a negative integer, zero, or a positive integer as d1 is
     *         numerically less than, equal to, or greater than d2
     */
    private static int compareDoubles(double d1, double d2) {
        int rv = 0;
        if (d1 < d2) {
            rv = -1;
        } else if (d1 > d2) {
            rv = 1;
        }
        return rv;
    }

    /**
     * Compares two ints.
     * 
     * @param i1 the first int to compare
     * @param i2 the second int to compare
     * @return a negative integer, zero, or a positive integer as i1 is
     *         numerically less than, equal to, or greater than i2
     */
    private static int compareInts(int i1, int i2) {
        int rv = 0;
        if (i1 < i2) {
            rv = -1;
        } else if (i1 > i2) {
            rv = 1;
        }
        return rv;
    }

    /**
     * Ranking order: more chips first; among entries that both have zero chips, lower place first,
     * then more chips at the start of the busting hand. Name breaks the remaining ties, so entries
     * with different names never compare equal. An unset place (-1) sorts ahead of any assigned
     * place.
     */
    private static final Comparator RANKING_ORDER = new Comparator() {

        /**
         * Defines ordering among TournamentEntries for ranking Sorts by chips,
         * followed by place (last out), then by name if the first two are the
         * same
         * 
         * @param t1 first TournamentEntry to compare
         * @param t2 second TournamentEntry to compare
         * @return a negative integer, zero, or a positive integer as the first
         *         argument is less than, equal to, or greater than the second.
         */
        public int compare(Object t1, Object t2) {
            TournamentEntry te1, te2;
            te1 = (TournamentEntry) t1;
            te2 = (TournamentEntry) t2;

            {
                // Negated so the larger stack sorts first.
                int temp = TournamentEntry.compareDoubles(te1.getChips(), te2.getChips());
                if (temp != 0) {
                    return (-temp);
                }
            }

            // Chips are equal by this point, so this tests both entries; stacks that are equal and
            // non-zero fall straight through to the name.
            if (te1.getChips() == 0) {
                int temp = TournamentEntry.compareInts(te1.getPlace(), te2.getPlace());
                if (temp != 0) {
                    return temp;
                }

                temp = TournamentEntry.compareDoubles(te1.getBustValue(), te2.getBustValue());
                if (temp != 0) {
                    return (-temp);
                }
            }
            return te1.getName().compareTo(te2.getName());
        }
    };

    /**
     * @return Comparator that can be used to compare to TournamentEntries
     */
    public static Comparator rankingComparator() {
        return RANKING_ORDER;
    }

    /**
     * Same order as RANKING_ORDER but without the name step, so it returns 0 for entries that
     * cannot be told apart by finishing position.
     */
    private static final Comparator RANKING_TIE_ORDER = new Comparator() {

        /**
         * Defines ordering among TournamentEntries for ranking Sorts by chips,
         * followed by place (last out), then by elimination chips. Does not
         * compare names.
         * 
         * @param t1 first TournamentEntry to compare
         * @param t2 second TournamentEntry to compare
         * @return a negative integer, zero, or a positive integer as the first
         *         argument is less than, equal to, or greater than the second.
         */
        public int compare(Object t1, Object t2) {
            TournamentEntry te1, te2;
            te1 = (TournamentEntry) t1;
            te2 = (TournamentEntry) t2;

            {
                int temp = TournamentEntry.compareDoubles(te1.getChips(), te2.getChips());
                if (temp != 0) {
                    return (-temp);
                }
            }

            if (te1.getChips() == 0) {
                int temp = TournamentEntry.compareInts(te1.getPlace(), te2.getPlace());
                if (temp != 0) {
                    return temp;
                }

                temp = TournamentEntry.compareDoubles(te1.getBustValue(), te2.getBustValue());
                if (temp != 0) {
                    return (-temp);
                }
            }
            return 0;
        }
    };

    /**
     * @return Comparator that can be used to compare to TournamentEntries for
     *         determining ties. If TournamentEntries are deemed equal, they
     *         can't be distiguished by finishing position in the tournament.
     */
    public static Comparator rankingTieComparator() {
        return RANKING_TIE_ORDER;
    }

    /**
     * Writes a player element with name, chips, place and payout attributes, then rebuy, add-on
     * and bust children in that order. Only the name is escaped; numbers use Java's default text
     * form (e.g. 1500.0), which fromXml reads back with parseDouble and parseInt.
     */
    public String toXml() {
        StringBuffer rv = new StringBuffer();
        // opening tag and attributes
        rv.append("<player");
        rv.append(" name=\"" + FileUtils.escapeXml(this.getName()) + "\"");
        rv.append(" chips=\"" + this.getChips() + "\"");
        rv.append(" place=\"" + this.getPlace() + "\"");
        rv.append(" payout=\"" + this.getPayout() + "\">");

        // any rebuy entries
        List rbys = this.getRebuys();
        if (rbys != null) {
            Iterator iter = rbys.iterator();
            while (iter.hasNext()) {
                Rebuy rby = (Rebuy) iter.next();
                rv.append(rby.toXmlString());
            }
        }

        // any addon entries
        List addons = this.getAddons();
        if (addons != null) {
            Iterator iter = addons.iterator();
            while (iter.hasNext()) {
                AddOn addon = (AddOn) iter.next();
                rv.append(addon.toXml());
            }
        }

        BustInfo binfo = this.getBustInfo();
        if (binfo != null) {
            rv.append(binfo.toXml());
        }

        // closing tag
        rv.append("</player>");

        return rv.toString();
    }

    /**
     * Returns null and logs as soon as one of name, chips, place or payout is missing, checked in
     * that order. A non-numeric value throws NumberFormatException. The player is left null, and
     * child elements are added afterwards through the parse methods.
     */
    public static TournamentEntry fromXml(Attributes atts) {
        TournamentEntry te = null;
        String name = "";
        double chips = 0;
        int place = -1;
        double payout = 0;

        String temp = atts.getValue("name");
        if (temp == null) {
            Messages.log("TPI Parse err: name");
            return te;
        } else {
            name = temp;
        }

        temp = atts.getValue("chips");
        if (temp == null) {
            Messages.log("TPI Parse err: chips");
            return te;
        } else {
            chips = Double.parseDouble(temp);
        }

        temp = atts.getValue("place");
        if (temp == null) {
            Messages.log("TPI Parse err: place");
            return te;
        } else {
            place = Integer.parseInt(temp);
        }

        temp = atts.getValue("payout");
        if (temp == null) {
            Messages.log("TPI Parse err: payout");
            return te;
        } else {
            payout = Double.parseDouble(temp);
        }

        te = new TournamentEntry(name, chips, null);
        te.setPlace(place);
        te.setPayout(payout);
        return te;
    }

    /**
     * An element that cannot be decoded is logged and skipped; the entry is left unchanged.
     */
    public void parseRebuy(Attributes atts) {
        Rebuy rby = Rebuy.fromAttributes(atts);
        if (rby != null) {
            this.addRebuyEntry(rby);
        } else {
            Messages.log("Couldn't decode rebuy element!");
        } // if-then-else
    }

    /**
     * Replaces any bust info already held rather than merging with it.
     */
    public void parseBustInfo(Attributes atts) {
        BustInfo binfo = BustInfo.parseAttributes(atts);
        if (binfo != null) {
            this.setBustInfo(binfo);
        } else {
            Messages.log("Couldn't decode bustInfo element!");
        } // if-then-else
    }

    public void parseAddon(Attributes atts) {
        AddOn addon = AddOn.fromAttributes(atts);
        if (addon != null) {
            this.addAddonEntry(addon);
        } else {
            Messages.log("Couldn't decode addon element!");
        } // if-then-else
    }

}
