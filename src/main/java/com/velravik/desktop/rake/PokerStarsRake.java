/*
 * Computes and describes a hard-coded rake schedule. computeRake returns the amount taken from a
 * pot, based on whether the flop was dealt, no-limit or limit play, the big blind and the player
 * count. getDescription fills message arguments from its own tier table and formats them under a
 * message key. Neither method calls the other, and the title is a looked-up message.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class PokerStarsRake extends AbstractRake {

    /* inherit doc comment */
    @Override
    public String getDescription(int playerCount, boolean isNoLimit, double pot) {
        String description = new String();
        // No-limit rows are filled only for pots up to 3, and limit rows skip pots between 1 and
        // 2. Those inputs, and fewer than two players, reach the formatting step with all slots
        // null. Only the limit row for 6 or more players sets the fourth slot, which selects the
        // two-threshold pattern.
        Object[] msgArgs = new Object[4];
        if (isNoLimit) {
            if (pot <= 3) {
                if (playerCount >= 2 && playerCount <= 3) {
                    msgArgs[0] = "0.05";
                    msgArgs[1] = "1.00";
                    msgArgs[2] = "1.00";
                } else if (playerCount >= 4 && playerCount <= 5) {
                    msgArgs[0] = "0.05";
                    msgArgs[1] = "1.00";
                    msgArgs[2] = "2.00";
                } else if (playerCount >= 6) {
                    msgArgs[0] = "0.05";
                    msgArgs[1] = "1.00";
                    msgArgs[2] = "3.00";
                }
            }
        } else {
            if (pot <= 1) {
                msgArgs[0] = "0.25";
                msgArgs[1] = "5.00";
                msgArgs[2] = "1.00";
            } else if (pot >= 2) {
                if (playerCount >= 2 && playerCount <= 3) {
                    msgArgs[0] = "0.50";
                    msgArgs[1] = "20";
                    msgArgs[2] = "1.00";
                } else if (playerCount >= 4 && playerCount <= 5) {
                    msgArgs[0] = "1.00";
                    msgArgs[1] = "20";
                    msgArgs[2] = "2.00";
                } else if (playerCount >= 6) {
                    msgArgs[0] = "1.00";
                    msgArgs[1] = "20";
                    msgArgs[2] = "3.00";
                    msgArgs[3] = "70";
                }
            }

        }
        if (msgArgs[3] == null) {
            description = Messages.format("Rake.RakeDescriptionFromAPattern", msgArgs);
        } else {
            description = Messages.format("Rake.RakeDescriptionFromAFromAPattern", msgArgs);
        }
        return description;
    }




    /* inherit doc comment */
    @Override
    public String getTitle() {
        return Messages.getString("Rake.PokerStarsRake.RakeTitleWussy");
    }

    /* inherit doc comment */
    @Override
	public double computeRake(HandState handState, double pot) {
		if(handState.isPreFlop()) return 0.0;
		double dpt = handState.getBigBlindSize();
		int playerCount = handState.getNumPlayers();
		double r = 0;
		if(handState.isNoLimit()) {
			// The full pot is used without truncation, and any positive rake below 0.10 is raised
			// to it. A 1.20 pot gives 0.06, returned as 0.10, while a zero pot stays at 0.
			r = pot * 0.05;
			if(r > 0.0 && r < 0.10) {
				r = 0.10;
			}
			if((playerCount >= 2 && playerCount <= 3) && r > 1) r = 1;
			if((playerCount >= 4 && playerCount <= 5) && r > 2) r = 2;
			// Counts outside 2-10 get no cap.
			if((playerCount >= 6 && playerCount <= 10) && r > 3) r = 3;
		} else {
			
			// Big blinds of exactly 0.5 or 1.0 step 0.25 per 5 of pot, from 5 up to 1.00 at 20.
			// Any other big blind under 2 rakes nothing.
			if(dpt == 0.5 || dpt == 1.0) {
				// < $5.00 pot = no rake
				if(pot >= 5 && pot < 10) {
					r = 0.25;
				} else if(pot >= 10 && pot < 15) {
					r = 0.5;
				} else if(pot >= 15 && pot < 20) {
					r = 0.75;
				} else if(pot >= 20) {
					r = 1.0;
				}
			}
			
			// From a 2 big blind upward, the rake depends only on player count and pot. For
			// example, 6 players and a 55 pot fall in the 40-70 tier, giving 2.0.
			if(dpt >= 2) {
				if(playerCount >= 2 && playerCount <= 3) {
					// 2-3 players
					if(pot >= 20 && pot < 40) {
						r = 0.5;
					}
					if(pot >= 40) {
						r = 1.0;
					}
				} else if(playerCount >= 4 && playerCount <= 5) {
					// 4-5 players
					if(pot >= 20 && pot < 40) {
						r = 1.0;						
					} else if(pot >= 40) {
						r = 2.0;
					}
				} else if(playerCount >= 6 && playerCount <= 10) {
					// 6-10 players
					if(pot >= 20 && pot < 40) {
						r = 1.0;
					} else if(pot >= 40 && pot < 70) {
						r = 2.0;
					} else if(pot >= 70) {
						r = 3.0;
					}
				}
			}
		}
		return r;
	}
}
