/*
 * Holds one user's details as plain values. The Element constructor copies every attribute once
 * and clears readOnly. The no-argument form keeps the field defaults, with roomName "null", as for
 * a user in the lobby.
 */
package com.melsaro.server.admin.ui;

import org.w3c.dom.Element;

/**
 * The details of one user as the lobby sends them to an admin (the UserDetails message). A
 * packet made with no message is empty and read-only.
 */
public class ServerPacket {
   /**
    * Only the Element constructor sets this to false.
    */
   private boolean readOnly = true;
   private String searchKey = "";
   private String userName = "";
   private String key = "";
   private String keyInfo = "";
   private String access = "";
   private String roomName = "null";
   private boolean online;
   private double bankroll;
   private double cash;
   private boolean chatAllowed;
   private boolean banned;

   public ServerPacket() {
     }

   /**
    * Reads a UserDetails element: name is "user/display", table is "null" in the lobby.
    */
   public ServerPacket(Element el) {
      readOnly = false;
      userName = el.getAttribute("name");
      int slash = userName.indexOf('/');
      // Keeps the part before the first slash: "ann/Ann" gives "ann", and a name with no slash is
      // used whole.
      searchKey = slash < 0 ? userName : userName.substring(0, slash);
      key = el.getAttribute("key");
      keyInfo = el.getAttribute("aliases");
      access = el.getAttribute("access");
      roomName = el.getAttribute("table");
      // Boolean.parseBoolean accepts only "true" in any case, so a "t" here reads as false, unlike
      // XmlProtocol.attrBool.
      online = Boolean.parseBoolean(el.getAttribute("online"));
      // A missing or non-numeric bankroll or inplay attribute makes Double.parseDouble throw
      // NumberFormatException out of the constructor.
      bankroll = Double.parseDouble(el.getAttribute("bankroll"));
      cash = Double.parseDouble(el.getAttribute("inplay"));
      chatAllowed = Boolean.parseBoolean(el.getAttribute("chat"));
      banned = Boolean.parseBoolean(el.getAttribute("banned"));
     }

   public boolean isReadOnly() {
      return readOnly;
     }

   /** The login name, which the admin requests take. */
   public String getSearchKey() {
      return searchKey;
     }

   public String getUserName() {
      return userName;
     }

   public String getKey() {
      return key;
     }

   /** The other names that use the same key. */
   public String getKeyInfo() {
      return keyInfo;
     }

   public String getAccess() {
      return access;
     }

   public boolean isOnline() {
      return online;
     }

   public String getRoomName() {
      return roomName;
     }

   public double getBankroll() {
      return bankroll;
     }

   /** The chips the user has in play. */
   public double getCash() {
      return cash;
     }

   public boolean isChatAllowed() {
      return chatAllowed;
     }

   public boolean isBanned() {
      return banned;
     }
  }
