/*
 * Each method turns one admin action into a single lobby line and sends it. The line is built by
 * MessageParser.buildUserCommand from a verb, the user's name and an argument. Nothing here waits
 * for an answer, and Connection2.send drops the line silently when the lobby connection is closed.
 */
package com.melsaro.server.admin.ui;

import com.calrevia.admin.MessageParser;
import com.server.listen.Connection2;

/**
 * Sends an admin's requests about one user (named by login name) to the lobby over the admin's
 * lobby connection. The lobby answers a lookup with the user's details (a ServerPacket).
 */
public class AdminController {
   /**
    * One builder is reused for every request.
    */
   private final MessageParser messages = new MessageParser();
   private final Connection2 lobby;

   public AdminController(Connection2 lobby) {
      this.lobby = lobby;
     }

   public void setChatAllowed(String name, boolean allowed) {
      // Flags travel as "t" or "f", which are the short forms XmlProtocol.attrBool reads as true
      // and false.
      lobby.send(messages.buildUserCommand("chat", name, allowed ? "t" : "f"));
     }

   public void setBanned(String name, boolean banned) {
      lobby.send(messages.buildUserCommand("ban", name, banned ? "t" : "f"));
     }

   public void bootPlayer(String name) {
      lobby.send(messages.buildUserCommand("boot", name, ""));
     }

   public void releaseKey(String name) {
      lobby.send(messages.buildUserCommand("release", name, ""));
     }

   /** Sets the bankroll to the sum of the user's recorded results. */
   public void fixPgx(String name) {
      lobby.send(messages.buildUserCommand("fix", name, ""));
     }

   public void setBankroll(String name, double amount) {
      // Double.toString writes an amount of 1500 as "1500.0".
      lobby.send(messages.buildUserCommand("bankroll", name, Double.toString(amount)));
     }

   public void lookupPlayer(String name) {
      // The details come back later as a separate lobby message, not as a result of this call.
      lobby.send(messages.buildUserCommand("details", name, ""));
     }
  }
