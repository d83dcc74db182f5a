/*
 * Computes and describes a fixed, hard-coded rake schedule. computeRake returns the amount taken
 * from a pot, based on whether the flop was dealt, no-limit or limit play, the big blind and the
 * player count. getDescription fills message arguments from its own tier table and formats them
 * under a message key. Neither method reads the other, and the title is a looked-up message.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class PartyPokerRake extends AbstractRake {

    @Override
    public String getDescription(int playerCount, boolean isNoLimit, double pot) {
        String description = new String();
        // Four slots: the first three hold tier values for the pattern, and the fourth is set only
        // for rows that carry a second threshold. Inputs that match no branch leave every slot
        // null. Examples are fewer than two players, or a limit pot between 1 and 2, between 10
        // and 15, or above 40.
        Object[] msgArgs = new Object[4];
        if (isNoLimit) {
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
        } else {
            if (pot <= 1) {
                msgArgs[0] = "0.50";
                msgArgs[1] = "5";
                msgArgs[2] = "1.00";
                msgArgs[3] = "20";
            } else if (pot >= 2 && pot <= 10) {
                if (playerCount >= 2 && playerCount <= 3) {
                    msgArgs[0] = "1.00";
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
                }
            } else if (pot >= 15 && pot <= 40) {
                if (playerCount >= 2 && playerCount <= 3) {
                    msgArgs[0] = "1.00";
                    msgArgs[1] = "40";
                    msgArgs[2] = "1.00";
                } else if (playerCount >= 4 && playerCount <= 5) {
                    msgArgs[0] = "1.00";
                    msgArgs[1] = "40";
                    msgArgs[2] = "2.00";
                    msgArgs[3] = "70";
                } else if (playerCount >= 6) {
                    msgArgs[0] = "1.00";
                    msgArgs[1] = "40";
                    msgArgs[2] = "3.00";
                    msgArgs[3] = "100";
                }
            }

        }
        // A null fourth slot selects the single-tier pattern; a filled one selects the pattern
        // with an extra threshold.
        if (msgArgs[3] == null) {
            description = Messages.format("Rake.RakeDescriptionFromAPattern", msgArgs);
        } else {
            description = Messages.format("Rake.RakeDescriptionFromAFromAPattern", msgArgs);
        }
        return description;
    }




    @Override
    public String getTitle() {
        return Messages.getString("Rake.PartyPokerRake.RakeTitleWussy");
    }

    @Override
	public double computeRake(HandState handState, double pot) {
		// No rake is taken before the flop, whatever the pot.
		if(handState.isPreFlop()) return 0.0;
		double dpt = handState.getBigBlindSize();
		int playerCount = handState.getNumPlayers();
		double r = 0;
		if(handState.isNoLimit()) {
			// The cast truncates the pot to whole units before taking 5%. A 37.80 pot gives 37 ×
			// 0.05 = 1.85, which stands with 4-5 players (cap 2) but drops to 1 with 2-3.
			r = (int)pot * 0.05;
			if((playerCount >= 2 && playerCount <= 3) && r > 1) r = 1;
			if((playerCount >= 4 && playerCount <= 5) && r > 2) r = 2;
			// Player counts outside 2-10 match no cap line, so the uncapped 5% is returned.
			if((playerCount >= 6 && playerCount <= 10) && r > 3) r = 3;
		} else {
			
			// Limit tiers are picked by big blind: exactly 0.5 or 1.0, then 2-10, then 15-30. A
			// big blind in none of these, such as 1.5, 12 or 50, leaves r at 0, and so does a pot
			// below a range's first threshold.
			if((dpt == 0.5 || dpt == 1.0)) {
				if(pot >= 5 && pot < 12) {
					r = 0.5;
				} else if(pot >= 12 && pot < 20) {
					r = 0.75;				
				} else if(pot >= 20) {
					r = 1.0;
				}
			}
			
			// In this range the caps grow with players. 2-3 players pay a flat 1.00 from a 20 pot,
			// while 6-10 players step 0.50 per 10 of pot up to 3.00 at 60.
			if(dpt >= 2 && dpt <= 10) {
				if(playerCount >= 2 && playerCount <= 3) {
					// 2-3 players
					if(pot >= 20) {
						r = 1.0;
					}
				} else if(playerCount >= 4 && playerCount <= 5) {
					// 4-5 players
					if(pot >= 20 && pot < 30) {
						r = 1.0;
					} else if(pot >= 30 && pot < 40) {
						r = 1.5;				
					} else if(pot >= 40) {
						r = 2.0;
					}
				} else if(playerCount >= 6 && playerCount <= 10) {
					// 6-10 players
					if(pot >= 20 && pot < 30) {
						r = 1.0;
					} else if(pot >= 30 && pot < 40) {
						r = 1.5;				
					} else if(pot >= 40 && pot < 50) {
						r = 2.0;
					} else if(pot >= 50 && pot < 60) {
						r = 2.5;				
					} else if(pot >= 60) {
						r = 3.0;
					}
				}
			}
			
			// Each extra 15 of pot adds 0.50. With a 20 big blind, 6 players and an 88 pot, the
			// 85-100 tier gives 2.5.
			if(dpt >= 15 && dpt <= 30) {
				if(playerCount >= 2 && playerCount <= 3) {
					// 2-3 players
					if(pot >= 40) {
						r = 1.0;
					}
				} else if(playerCount >= 4 && playerCount <= 5) {
					// 4-5 players
					if(pot >= 40 && pot < 55) {
						r = 1.0;
					} else if(pot >= 55 && pot < 70) {
						r = 1.5;				
					} else if(pot >= 70) {
						r = 2.0;
					}
				} else if(playerCount >= 6 && playerCount <= 10) {
					// 6-10 players
					if(pot >= 40 && pot < 55) {
						r = 1.0;
					} else if(pot >= 55 && pot < 70) {
						r = 1.5;				
					} else if(pot >= 70 && pot < 85) {
						r = 2.0;
					} else if(pot >= 85 && pot < 100) {
						r = 2.5;				
					} else if(pot >= 100) {
						r = 3.0;
					}
				}
			}
		
		}
		return r;
	}
}
