/*
 * Forwards each Meerkat player callback to two inner players, choosing by the player count in the
 * GameInfo saved at game start. The heads-up player gets events only when exactly two players are
 * seated. The multiway player gets every forwarded event regardless of count, so it keeps
 * following the hand even when it does not act. gameStartEvent must run before any other callback,
 * because they all read gameInfo.
 */
package com.velravik.desktop.ai;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;

public class RoutingPlayer implements Player
{
  HeadsUpPlayer headsUpPlayer = new HeadsUpPlayer();
  MultiwayPlayer multiwayPlayer = new MultiwayPlayer();
  /**
   * Null until gameStartEvent assigns it, so any routed callback before that throws a
   * NullPointerException.
   */
  GameInfo gameInfo;
  
  public void init(Preferences prefs)
  {
     headsUpPlayer.init(prefs);
     multiwayPlayer.init(prefs);
  }
  
  public void holeCards( Card c1, Card c2, int chair )
  { 
    if (gameInfo.getNumPlayers()==2)
        headsUpPlayer.holeCards(c1, c2, chair);
    
    multiwayPlayer.holeCards(c1, c2, chair);
  }
  
  public Action getAction()
  {
    // With two players only the heads-up player decides, and the multiway player's settings stay
    // untouched.
    if (gameInfo.getNumPlayers()==2)
        return headsUpPlayer.getAction();
        
    // Three or four players are played as a two-handed table, for example 4 players gives
    // setTableSize(2). Five or more restore the multiway player's default size.
    if (gameInfo.getNumPlayers()<=4)
        multiwayPlayer.getSettings().setTableSize(2);
    else
       multiwayPlayer.getSettings().setTableSize(multiwayPlayer.getDefaultTableSize());
       
    return multiwayPlayer.getAction();
  }
  
  public void actionEvent( int chair, Action act )
  {
    if (gameInfo.getNumPlayers()==2)
       headsUpPlayer.actionEvent(chair, act);
   
    multiwayPlayer.actionEvent(chair, act);
  }
  
  public void stageEvent( int stage )
  {
    if (gameInfo.getNumPlayers()==2)
       headsUpPlayer.stageEvent(stage); 
    
    multiwayPlayer.stageEvent(stage);
  }
  
  public void showdownEvent( int chair, Card c1, Card c2 )
  {
     if (gameInfo.getNumPlayers()==2)
       headsUpPlayer.showdownEvent(chair, c1, c2);
      
     multiwayPlayer.showdownEvent(chair, c1, c2);
  }
    
  public void gameStartEvent( GameInfo gInfo )
  {
    gameInfo = gInfo;
    if (gameInfo.getNumPlayers()==2)
       headsUpPlayer.gameStartEvent(gInfo);
    
    multiwayPlayer.gameStartEvent(gInfo);      
  }
    
  /**
   * Forwarded to neither inner player.
   */
  public void dealHoleCardsEvent()
  {
      
  }
  
  public void gameOverEvent() 
  { 
     if (gameInfo.getNumPlayers()==2)
      headsUpPlayer.gameOverEvent();
      
     multiwayPlayer.gameOverEvent();
  } 
  
  public void winEvent( int winseat, double amount, String handname )
  {
      if (gameInfo.getNumPlayers()==2)
        headsUpPlayer.winEvent(winseat, amount, handname);
      
      multiwayPlayer.winEvent(winseat, amount, handname);
  } 

  public void gameStateChanged()
  {
    if (gameInfo.getNumPlayers()==2)
      headsUpPlayer.gameStateChanged();

    multiwayPlayer.gameStateChanged();
  }
}
