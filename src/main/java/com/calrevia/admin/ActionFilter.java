/*
 * Builds role permission masks with an optional group restriction and answers access checks for
 * players with a numeric status code. The factories either allow every role index or use one fixed
 * preset mask. A groupLimit of -1 turns the group check off.
 */
package com.calrevia.admin;

public class ActionFilter {

  public static boolean[] parseFlags(String roles) {
    final String poswstr = "ubdekp";
    boolean[] res = new boolean[ poswstr.length() ];
    for(int i=0; i<res.length; i++) {
      // Flag i is set when roles contains the i-th character of poswstr anywhere. For example,
      // "bk" sets flags 1 and 4 and clears the rest.
      res[i] = roles.indexOf(poswstr.charAt(i)) >= 0;
    }
    return res;
  }


  //
  // factory methods
  //

  public static ActionFilter unrestricted() {
    return ofLimit(-1);
  }

  public static ActionFilter ofLimit(int groupLimit) {
    return new ActionFilter(groupLimit);
  }

  public static ActionFilter lobbyFilter() {
    return lobbyPreset();
  }

  public static ActionFilter lobbyPreset() {
    return lobbyPresetWithLimit(-1);
  }

  public static ActionFilter lobbyPresetWithLimit(int groupLimit) {
    final String poswstr = "ubdekp";
    boolean[] flags = new boolean[ poswstr.length() ];

    for(int i=0; i<flags.length; i++) {
      flags[i] = false;
    }
    // Only indices 1, 2 and 5 are allowed, and the lobby, room and observer factories all return
    // this same preset.
    flags[1] = true;
    flags[5] = true;
    flags[2] = true;

    return new ActionFilter(groupLimit, flags);
  }


  public static ActionFilter roomFilter() {
    return lobbyPreset();
  }


  public static ActionFilter observerFilter() {
    return lobbyPreset();
  }


  public static ActionFilter anyAction() {
    return unrestricted();
  }

  //
  // non-static
  //

  ActionFilter() {
    this(-1, null);
  }

  ActionFilter(int _groupLimit) {
    this(_groupLimit, null);
  }

  ActionFilter(boolean[] roleMask) {
    this(-1, roleMask);
  }

  ActionFilter(int _groupLimit, boolean[] roleMask) {
    groupLimit = _groupLimit;

    final String poswstr = "ubdekp";
    int maxRole = poswstr.length();
    allowedActions = new boolean[ maxRole ];
    for(int i=0; i<allowedActions.length; i++) {
      // A null mask allows every index. A non-null mask needs at least six entries, or the copy
      // throws.
      allowedActions[i] = roleMask != null ? roleMask[i] : true;
    }
  }


  public int checkAccess(PlayerAccount player) {
    // The group check runs first, so a player outside the group gets 48 whatever their role.
    // Otherwise the role level indexes the mask and gives 41 or 49.
    if( this.groupLimit >= 0 && !player.isInGroup(this.groupLimit) ) {
      return 48;
    }
    int roleIdx = player.getRoleLevel();
    if( allowedActions[roleIdx] ) {
      return 41;
    }
    return 49;
  }


  private int groupLimit;
  private boolean[] allowedActions;
}
