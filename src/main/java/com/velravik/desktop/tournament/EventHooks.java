/*
 * Default hooks that pass rebuy and add-on values through unchanged; level and enabled are
 * volatile so a setter's write is seen by other threads.
 */
package com.velravik.desktop.tournament;

public class EventHooks 
{
   protected volatile int level = -1;
   protected volatile boolean enabled = false;
   
   public EventHooks() { }
   
   
   public int rebuy(DealerManager dealerMgr, String field, int value) {
      return value;
   }   
   
   
   public int addOn(DealerManager dealerMgr, String field, int value, TournamentLevel level) {
      return value;
   }
   
   
   public void setLevel(int i) { this.level = i;  }
   public void setEnabled(boolean b) { this.enabled = b; }
   
   

}
