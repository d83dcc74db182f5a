/*
 * Reads one createrooms line through Preferences and loads the structure file it names. It then
 * hands the values, with defaults for the optional keys, to MessageParser.createTable and returns
 * the resulting text for the caller to send.
 */
package com.melsaro.server.admin.ui;

import com.biotools.meerkat.util.Preferences;
import com.calrevia.admin.MessageParser;
import com.velravik.desktop.tournament.TournamentStructure;

import java.io.File;

/**
 * Turns one line of a createrooms file (key=value pairs) into the lobby's room creation request.
 * Keys: name and structure (a structure file) are needed; password, description, seats (10),
 * permanent (true: the batch makes permanent rooms) and chat (true) are optional.
 */
public class RoomRequestBuilder {

   /**
    * The request, or null when the line names no room or no structure file that loads.
    */
   public static String build(Preferences pref) {
      String name = pref.get("name", "").trim();
      String file = pref.get("structure", "").trim();
      // trim makes a blank name or path count as missing.
      if (name.length() == 0 || file.length() == 0) {
         return null;
      }
      // A relative path resolves against the process's working directory.
      TournamentStructure structure = TournamentStructure.load(new File(file));
      if (structure == null) {
         return null;
      }
      return new MessageParser().createTable(name, pref.get("password", ""), pref.get("description", ""),
            structure.toXml(), pref.getInt("seats", 10), pref.getBoolean("permanent", true),
            pref.getBoolean("chat", true));
   }
}
