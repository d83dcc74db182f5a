package com.velravik.desktop.stats;

import com.biotools.meerkat.Hand;
import com.velravik.desktop.app.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A hole card filter that filters pocket hole cards based on criteria that make sense for analyzing poker hands.
 */
public class HoleCardFilter
{
	/**
	 * Filters are kept in registration order. find searches this list, so a filter has to be added
	 * before any later entry that looks it up by name.
	 */
	public static List filters = new ArrayList();
	
	static
	{
		// Pairs
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Pairs"), //$NON-NLS-1$
			"22 33 44 55 66 77 88 99 TT JJ QQ KK AA".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		// All Suited Connectors
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.SuitedConnectors"), //$NON-NLS-1$
			"32s 43s 54s 65s 76s 87s 98s T9s JTs QJs KQs AKs".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.OffsuitConnectors"), //$NON-NLS-1$
			"32o 43o 54o 65o 76o 87o 98o T9o JTo QJo KQo AKo".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		// All Hands with Any Ace
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.AnyAce"), //$NON-NLS-1$
			"A2s A3s A4s A5s A6s A7s A8s A9s ATs AJs AQs AKs A2o A3o A4o A5o A6o A7o A8o A9o ATo AJo AQo AKo AA".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group1"), //$NON-NLS-1$
			"AA KK QQ JJ AKs".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group2"), //$NON-NLS-1$
			"TT AQs AJs KQs AKo".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group3"), //$NON-NLS-1$
			"99 JTs QJs KJs ATs AQo".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group4"), //$NON-NLS-1$
			"T9s KQo 88 QTs 98s J9s AJo KTs".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group5"), //$NON-NLS-1$
			"77 87s Q9s T8s KJo QJo JTo 76s 97s A9s A8s A7s A6s A5s A4s A3s A2s 65s".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group6"), //$NON-NLS-1$
			"66 ATo 55 86s KTo QTo 54s K9s J8s 75s".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group7"), //$NON-NLS-1$
			"44 J9o 64s T9o 53s 33 98o 43s 22 K8s K7s K6s K5s K4s K3s K2s T7s Q8s".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.Group8"), //$NON-NLS-1$
			"87o A9o Q9o 76o 42s 32s 96s 85s J8o J7s 65o 54o 74s K9o T8o 43o".split(" "))); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Built from the union of Groups 1 to 8 and marked exclusive, so it passes hands that
		// belong to no group. It has to stay after those groups, and these names are taken from
		// Messages like the groups' own names, because find matches by name and returns
		// null for an unknown one.
		filters.add(new HoleCardFilter(Messages.getString("Stats.HoleCardFilter.NoGroup"), //$NON-NLS-1$
			parseAll(new String[] {
				Messages.getString("Stats.HoleCardFilter.Group1"), //$NON-NLS-1$
				Messages.getString("Stats.HoleCardFilter.Group2"), //$NON-NLS-1$
				Messages.getString("Stats.HoleCardFilter.Group3"), //$NON-NLS-1$
				Messages.getString("Stats.HoleCardFilter.Group4"), //$NON-NLS-1$
				Messages.getString("Stats.HoleCardFilter.Group5"), //$NON-NLS-1$
				Messages.getString("Stats.HoleCardFilter.Group6"), //$NON-NLS-1$
				Messages.getString("Stats.HoleCardFilter.Group7"), //$NON-NLS-1$
				Messages.getString("Stats.HoleCardFilter.Group8")}), //$NON-NLS-1$
			true));
	}
	
	Set cards;
	String name;
	boolean exclusive;
	
	public static HoleCardFilter[] parseAll(String filterNames[])
	{
		HoleCardFilter[] filtList = new HoleCardFilter[filterNames.length];
		for (int i=0; i<filterNames.length; i++)
		{
			filtList[i] = find(filterNames[i]);
		}
		return filtList;
	}
	
	/**
	 * Returns null for a null name, for the "All" name and for an unknown name. Only the unknown
	 * name also logs an error.
	 */
	public static HoleCardFilter find(String name)
	{
		if (name == null) return null;
		if (name.equals(Messages.getString("Stats.HoleCardFilter.All"))) return null; //$NON-NLS-1$
		for (int i=0; i<filters.size(); i++)
		{
			HoleCardFilter filt = (HoleCardFilter)filters.get(i);
			if (filt.getName().equals(name)) return filt;
		}
		
		System.err.println("error: tried to set unknown filter "+name); //$NON-NLS-1$
		return null;
	}
	
	/** Constructs a hole card filter with the given cards to let through */
	public HoleCardFilter(String name, String [] cards)
	{
		this(name, cards, false);
	}
	
	/** Constructs a hole card filter with the given cards to let through */
	public HoleCardFilter(String name, String [] cards, boolean ex)
	{
		// Duplicate card strings collapse into one set entry.
		Set set = new HashSet();
		for (int i=0; i<cards.length; i++) set.add(cards[i]);
		
		setName(name);
		setCards(set);
		setExclusive(ex);
	}
	
	/** Constructs a hole card filter from the other given filters */
	public HoleCardFilter(String name, HoleCardFilter [] filters, boolean ex)
	{
		Set set = new HashSet();
		// The result is the union of the given filters' sets, and every entry in filters has to be
		// non-null.
		for (int i=0; i<filters.length; i++) set.addAll(filters[i].getCards());
		
		setName(name);
		setCards(set);
		setExclusive(ex);
	}
	
	/** Determines if this filter will let through the hole cards of the given player. */
	public boolean matches(String playerName, Hand2 hand)
	{
		int i = hand.getSeat(playerName);
		
		// A player not in the hand never matches, even for an exclusive filter.
		if (!hand.isPlayerInHand(i)) return false;
		
		Hand cards = hand.getHoleCards(i);
		// The card strings given to the constructors have to be in the same form handKey produces,
		// or they never match.
		String key = PreflopStatsTable.handKey(cards);
		// A normal filter passes hands whose key is in the set, and an exclusive one passes hands
		// whose key is not. For example, AKs passes Group 1 but fails the no-group filter.
		return this.cards.contains(key) == !exclusive;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public Set getCards()
	{
		return cards;
	}
	
	public void setCards(Set cards)
	{
		this.cards = cards;
	}
	
	public boolean isExclusive()
	{
		return exclusive;
	}
	
	public void setExclusive(boolean ex)
	{
		this.exclusive = ex;
	}
}
