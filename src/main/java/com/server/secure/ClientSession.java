/*
 * Holds per-client session state on top of a Connection2: the player's name, seat and active flag,
 * a token and alias, balance and fee, a start stamp, and a repeated-key guard. setSeat sets the
 * seat state, reset clears it, and copyFrom moves it from one session to another, resetting the
 * source so that only one session keeps the seat. Closing a named session first reports the
 * disconnect through the shared ServerLink.current, so that link must exist by then.
 */
package com.server.secure;

import com.server.listen.Connection2;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;

public class ClientSession extends Connection2 {
   private String name;
   /**
    * These hold the last key acquireKey accepted and the microsecond time it was taken. The same
    * key is refused until the timeout has passed.
    */
   private String lastKey;
   private long lastKeyTime;
   private boolean active = false;
   private boolean open = true;
   /**
    * The value -1 means no seat. setSeat with any value of 0 or above also marks the session
    * active.
    */
   private int seat = -1;
   /**
    * This value is shared by every session. acquireKey scales it to microseconds, so 30 seconds
    * becomes 30,000,000.
    */
   private static int timeoutSeconds = 30;
   private String token = null;
   private String alias = null;
   private long stampTime;
   private boolean enabled = true;
   private boolean flagged = false;
   private double balance = 0.0D;
   private double fee = 0.0D;
   private boolean waiting;
   private boolean updated;
   private static final int STATE_ONE = 1;
   private static final int STATE_TWO = 2;

   public String getName() {
      return this.name;
     }

   public void setName(String name) {
      this.name = name;
     }

   @Override
   public void close() {
      // Only named sessions announce a disconnect, and the announcement is sent before
      // super.close() runs.
      if(this.name != null) {
         ServerLink.current.sendStatus(this.name, false);
        }

      super.close();
     }

   @Override
   protected void onConnectionLost() {
      channel.shutdown();
     }

   /**
    * The dealers' names for the state of the connection: isConnected is true once the connection
    * is closed (the player is gone) and connect closes it.
    */
   public boolean isConnected() {
      return isClosed();
     }

   public void connect() {
      close();
     }

   public boolean isGone() {
      return isClosed();
     }

   /**
    * A session whose client is still heard from keeps its seat against a second login under the
    * same name.
    */
   public boolean isImpersonating() {
      return isLive();
     }

   /**
    * A new key is stored with the current time and the method returns true. The same key again
    * returns false while the gap is 30,000,000 µs or less. Once the gap is larger, lastKey is
    * cleared and the recursive call takes the new-key branch, which restamps and returns true.
    * Example: key K at 0 s is accepted, K at 10 s is refused, and K at 31 s is accepted with a
    * fresh stamp.
    */
   public boolean acquireKey(String key) {
      if(this.lastKey != null && this.lastKey.equals(key)) {
         // timestamps are in microseconds; a repeated key is accepted again after the timeout
         if(TimeFormatter.currentMicros() - this.lastKeyTime > ClientSession.timeoutSeconds * 1000 * 1000) {
            this.lastKey = null;
            return this.acquireKey(key);
           } else {
            return false;
           }
        } else {
         this.lastKey = key;
         this.lastKeyTime = TimeFormatter.currentMicros();
         return true;
        }
     }

   public boolean isActive() {
      return this.active;
     }

   public int getSeat() {
      return this.seat;
     }

   public void setSeat(int seat) {
      this.seat = seat;
      // A negative seat leaves active unchanged; only reset clears it.
      if(seat >= 0) {
         this.active = true;
        }

     }

   /**
    * Clears the seat and per-seat fields. Name, balance, waiting, enabled and the key guard are
    * kept.
    */
   public void reset() {
      this.active = false;
      this.seat = -1;
      this.open = true;
      this.token = null;
      this.alias = null;
      this.flagged = false;
      this.fee = 0.0D;
      this.stampTime = 0L;
      this.updated = false;
     }

   @Override
   public String toString() {
      return "Conn(" + this.name + ")";
     }

   public boolean isOpen() {
      return this.open;
     }

   public void setOpen(boolean open) {
      this.open = open;
     }

   public String getToken() {
      return this.token;
     }

   public void setToken(String token) {
      this.token = token;
     }

   /**
    * Copies the other session's seat state, then resets that session and blanks its name. Balance
    * and waiting are copied but also stay set on the other session, because reset does not clear
    * them.
    */
   public void copyFrom(ClientSession other) {
      this.active = other.active;
      this.seat = other.seat;
      this.waiting = other.waiting;
      this.open = other.open;
      this.stampTime = other.stampTime;
      this.alias = other.alias;
      this.token = other.token;
      this.balance = other.balance;
      this.fee = other.fee;
      this.flagged = other.flagged;
      this.updated = other.updated;
      other.reset();
      other.name = "";
     }

   public String getAlias() {
      return this.alias;
     }

   public void setAlias(String alias) {
      this.alias = alias;
     }

   public void stampStart() {
      this.stampTime = TimeFormatter.now();
     }

   public long getStampTime() {
      return this.stampTime;
     }

   public double getBalance() {
      return this.balance;
     }

   public void setBalance(double balance) {
      this.balance = balance;
     }

   /**
    * This is an exact double comparison, so only a balance of exactly 0.0 counts.
    */
   public boolean isBalanceZero() {
      return this.getBalance() == 0.0D;
     }

   /**
    * After reset, active is false, so this is false for every seat.
    */
   public boolean isAtSeat(int seat) {
      return this.isActive() && this.getSeat() == seat;
     }

   private boolean isBetween(int target, int start, int end) {
      for(int offset = 1; offset < 9; ++offset) {
         if((start + offset) % 10 == target) {
            return true;
           }

         if((start + offset) % 10 == end) {
            return false;
           }
        }

      Logger2.error("inconsistent between check isBetween(" + target + "," + start + "," + end + ")");
      return false;
     }

   public boolean isEnabled() {
      return this.enabled;
     }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
     }

   public void markActive(boolean value) {
      this.active = true;
     }

   public void setFlagged(boolean flagged) {
      this.flagged = flagged;
     }

   public boolean isFlagged() {
      return this.flagged;
     }

   public double getFee() {
      return this.fee;
     }

   public void setFee(double fee) {
      this.fee = fee;
     }

   public void setWaiting(boolean waiting) {
      this.waiting = waiting;
     }

   public boolean isWaiting() {
      return this.waiting;
     }

   /**
    * With start true, the stamp is set only when none is held (0), so repeated calls keep the
    * first start time. With start false, the stamp is cleared to 0.
    */
   public void updateStamp(boolean start) {
      if(start) {
         if(this.stampTime == 0L) {
            this.stampStart();
           }
      } else {
         this.clearStamp();
        }

     }

   public void clearStamp() {
      this.stampTime = 0L;
     }

   public boolean isUpdated() {
      return this.updated;
     }

   public void setUpdated(boolean updated) {
      this.updated = updated;
     }
  }
