/*
 * Holds alternative compiled patterns under a name and a label. matches tries them in the order
 * they were added and keeps the first full match; getGroup and its typed forms read that match
 * until the next call to matches. The state belongs to the instance and has no locking, so a match
 * must be read before the extractor matches another text.
 */
package com.velravik.desktop.handhistory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named line matcher of a hand history parser: one or more regular expressions, any of which
 * must match a whole line (or a block of header lines), and the groups of the last match. A
 * logical group number can be mapped to another real group, so that parsers whose patterns order
 * their groups differently are read the same way.
 */
public class RegexExtractor
{
  private String name;
  private String label;
  private boolean enabled = true;
  private List patterns = new ArrayList();
  /** logical group to real group; 0 means the same number */
  private int groupIndex[];
  private Matcher match;
  private Pattern matchedPattern;

  public RegexExtractor(String name)
  {
    this(name, name);
  }

  public RegexExtractor(String name, String actionType)
  {
    // Ten zeros map every group to itself; logical numbers of 10 and above skip the map in
    // getGroup, while setGroupIndex throws for them.
    this(name, actionType, new int[10]);
  }

  public RegexExtractor(String name, String actionType, int strategy[])
  {
    this.name = name;
    this.label = actionType;
    // The array is kept as given, not copied, so callers sharing one array share its mappings.
    this.groupIndex = strategy;
  }

  /** adds an alternative pattern; null adds none */
  public void addPattern(String pattern)
  {
    if (pattern != null)
      patterns.add(Pattern.compile(pattern, Pattern.DOTALL));
  }

  public boolean hasPatterns()
  {
    return !patterns.isEmpty();
  }

  /** true when one of the patterns matches the whole text; the match is kept for getGroup */
  public boolean matches(String text)
  {
    // Cleared first, so after a failed match getGroup returns null rather than the groups of an
    // earlier match.
    match = null;
    matchedPattern = null;
    if (text == null)
      return false;
    // The first pattern that matches wins, so the order of addPattern calls matters when patterns
    // overlap.
    for (int i = 0; i < patterns.size(); i++)
    {
      Pattern p = (Pattern) patterns.get(i);
      Matcher m = p.matcher(text);
      if (m.matches())
      {
        match = m;
        matchedPattern = p;
        return true;
      }
    }
    return false;
  }

  public void setGroupIndex(int logical, int actual)
  {
    groupIndex[logical] = actual;
  }

  /** the text of a logical group of the last match, or null */
  public String getGroup(int logical)
  {
    if (match == null)
      return null;
    int group = logical;
    // Example: after setGroupIndex(1, 2), getGroup(1) returns real group 2.
    if (logical < groupIndex.length && groupIndex[logical] != 0)
      group = groupIndex[logical];
    // A group number beyond the pattern's groups gives null instead of throwing.
    if (group > match.groupCount())
      return null;
    return match.group(group);
  }

  public int getGroupAsInt(int logical)
  {
    return (int) getGroupAsLong(logical);
  }

  /** the group as a whole number without thousands separators, or -1 */
  public long getGroupAsLong(int logical)
  {
    String s = getGroup(logical);
    try
    {
      // Thousands separators are dropped, so "1,250" gives 1250; a missing or non-numeric group
      // gives -1.
      return Long.parseLong(s.replace(",", "").trim());
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /** the group as an amount without thousands separators, or NaN */
  public double getGroupAsDouble(int logical)
  {
    String s = getGroup(logical);
    try
    {
      // Example: "1,234.50" gives 1234.5; a missing or unparsable group gives NaN.
      return Double.parseDouble(s.replace(",", "").trim());
    }
    catch (Exception e)
    {
      return Double.NaN;
    }
  }

  public String getName()
  {
    return name;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  /**
   * The same as setLabel.
   */
  public void setAbbreviation(String label)
  {
    setLabel(label);
  }

  /** when disabled, group 1 of a player line is a seat number instead of a name */
  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getMatchedPatternText()
  {
    return matchedPattern == null ? null : matchedPattern.pattern();
  }
}
