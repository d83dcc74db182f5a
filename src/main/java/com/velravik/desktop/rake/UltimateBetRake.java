/*
 * Computes and describes a hard-coded rake schedule. computeRake returns nothing before the flop
 * and takes a truncated 5% with player-count caps in no-limit. In limit play it picks a branch by
 * exact big blind or big-blind range, and each branch returns at once with a rake built from whole
 * steps of the pot. getDescription fills message arguments from a separate tier table by pot and
 * player count and formats them under a message key. The title is a looked-up message.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class UltimateBetRake extends AbstractRake {

    /* inherit doc comment */
    @Override
    public String getDescription(int playerCount, boolean isNoLimit, double pot) {
        String description = new String();
        // No-limit rows split on a pot of 0.25. Limit rows cover pots up to 1, 2-10 and 15-40, so
        // other limit pots, or fewer than two players, leave the slots null.
        Object[] msgArgs = new Object[4];
        if (isNoLimit) {
            if(pot <= 0.25) {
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
            } else if(pot > 0.25){
                if (playerCount >= 2 && playerCount <= 3) {
                    msgArgs[0] = "0.25";
                    msgArgs[1] = "5.00";
                    msgArgs[2] = "1.00";
                } else if (playerCount >= 4 && playerCount <= 5) {
                    msgArgs[0] = "0.25";
                    msgArgs[1] = "5.00";
                    msgArgs[2] = "2.00";
                } else if (playerCount >= 6) {
                    msgArgs[0] = "0.25";
                    msgArgs[1] = "5.00";
                    msgArgs[2] = "3.00";
                }
            }
        } else {
            if (pot <= 1) {
                msgArgs[0] = "0.25";
                msgArgs[1] = "5";
                msgArgs[2] = "1.00";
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
                    msgArgs[2] = "70";
                } else if (playerCount >= 6) {
                    msgArgs[0] = "1.00";
                    msgArgs[1] = "40";
                    msgArgs[2] = "100";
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
        return Messages.getString("Rake.UltimateBetRake.RakeTitleWussy");
    }

    /* inherit doc comment */
    @Override
	public double computeRake(HandState handState, double pot) {
		if(handState.isPreFlop()) return 0.0;
		double dpt = handState.getBigBlindSize();
		int playerCount = handState.getNumPlayers();
		double r = 0;
		if(handState.isNoLimit()) {
			
			// The pot is truncated to whole units, then 5% is taken. A 24.60 pot gives 1.20, cut
			// to 0.50 heads-up or 1.00 three-handed; a single player gets no cap.
			r = (int)pot * 0.05;
			
			if(playerCount == 2 && r > 0.50) r = 0.50;
			if(playerCount == 3 && r > 1.00) r = 1.00;
			if((playerCount >= 4 && playerCount <= 5) && r > 2.0) {
				r = 2.0;
			}
			// Any count of 6 or more is capped at 3.00, with no upper bound on players.
			if((playerCount >= 6) && r > 3) r = 3;
						
		} else {

			if (dpt == 0.5) {
				// Integer division counts whole 2-unit steps of the truncated pot, at 0.10 each. A
				// 7.90 pot gives 7 / 2 = 3 steps, 0.30, then capped at 0.20 with 2-3 players.
				r = (0.1 * ((int) pot / 2));
				if (playerCount >= 2 && playerCount <= 3 && r > 0.2) {
					r = 0.2;
				}
				if (playerCount >= 4 && playerCount <= 5 && r > 0.5) {
					r = 0.5;
				}
				if (playerCount >= 6 && r > 1) {
					r = 1.0;
				}
				// Each big-blind branch returns at once, so a matched hand never reaches the
				// branches below.
				return r;

			}

			if (dpt == 1.0) {
				// < $5.00 pot = no rake
				r = (0.25 * ((int) pot / 5));
				if (playerCount >= 2 && playerCount <= 3 && r > 0.25) {
					r = 0.25;
				}
				if (playerCount >= 4 && r > 1) {
					r = 1.0;
				}
				return r;

			}

			if (dpt == 2.0) {
				// < $5.00 pot = no rake
				r = (0.25 * ((int) pot / 5));
				if (playerCount >= 2 && playerCount <= 3 && r > 0.5) {
					r = 0.5;
				}
				if (playerCount >= 4 && playerCount <= 5 && r > 1.5) {
					r = 1.5;
				}
				if (playerCount >= 6 && r > 3) {
					r = 3.0;
				}
				return r;
			}

			if (dpt == 3.0) {
				// < $5.00 pot = no rake
				if (playerCount <= 3) {
					r = (0.25 * ((int) pot / 10));
				} else {
					r = (0.5 * ((int) pot / 10));
				}
				if (playerCount >= 2 && playerCount <= 3 && r > 0.5) {
					r = 0.5;
				}
				if (playerCount >= 4 && playerCount <= 5 && r > 1.5) {
					r = 1.5;
				}
				if (playerCount >= 6 && r > 3) {
					r = 3.0;
				}
				return r;
			}

			if (dpt == 4.0) {
				// < $5.00 pot = no rake
				if (playerCount <= 3) {
					r = (0.25 * ((int) pot / 10));
				} else {
					r = (0.5 * ((int) pot / 10));
				}
				if (playerCount >= 2 && playerCount <= 3 && r > 0.5) {
					r = 0.5;
				}
				if (playerCount >= 4 && playerCount <= 5 && r > 2.0) {
					r = 2.0;
				}
				if (playerCount >= 6 && r > 3) {
					r = 3.0;
				}
				return r;
			}

			// This is a range test, so any big blind from 5 to 8 inclusive lands here, not only
			// whole values.
			if (dpt >= 5 && dpt <= 8) {
				// < $5.00 pot = no rake
				if (playerCount <= 3) {
					r = (0.5 * ((int) pot / 20));
				} else {
					r = (1.0 * ((int) pot / 20));
				}
				if (playerCount >= 2 && playerCount <= 3 && r > 0.5) {
					r = 0.5;
				}
				if (playerCount >= 4 && playerCount <= 5 && r > 2.0) {
					r = 2.0;
				}
				if (playerCount >= 6 && r > 3) {
					r = 3.0;
				}
				return r;
			}

			if (dpt == 10) {
				// < $5.00 pot = no rake
				if (playerCount >= 2 && playerCount <= 3 && pot > 40) {
					r = 0.5;
					return r;
				}
				r = (1.0 * ((int) pot / 20));
				if (playerCount >= 2 && playerCount <= 3 && r > 0.5) {
					r = 0.5;
				}
				if (playerCount >= 4 && playerCount <= 5 && r > 2.0) {
					r = 2.0;
				}
				if (playerCount >= 6 && r > 3) {
					r = 3.0;
				}
				return r;
			}

			if (dpt == 15 || dpt == 20) {
				// < $5.00 pot = no rake
				if (playerCount >= 2 && playerCount <= 3 && pot > 40) {
					r = 0.5;
					return r;
				}
				r = (1.0 * ((int) pot / 40));
				if (playerCount >= 2 && playerCount <= 3 && r > 0.5) {
					r = 0.5;
				}
				if (playerCount >= 4 && playerCount <= 5 && r > 2.0) {
					r = 2.0;
				}
				if (playerCount >= 6 && r > 3) {
					r = 3.0;
				}
				return r;
			}

			if (dpt >= 30) {
				// < $5.00 pot = no rake
				if (playerCount == 2 && pot > (dpt * 2)) {
					r = 0.5;
					return r;
				}
				if (playerCount == 3 && pot > (dpt * 2)) {
					r = 1.0;
					return r;
				}
				r = (1.0 * ((int) pot / (int) (dpt * 2)));
				if (playerCount == 2 && r > 0.5) {
					r = 0.5;
				}
				// The caps here differ from the lower stakes: exactly 4 players cap at 2.00 and 5
				// or more at 3.00. Three players reaching this line have a pot of at most one
				// step, so the formula gives 0 or 1.
				if (playerCount == 4 && r > 2.0) {
					r = 2.0;
				}
				if (playerCount >= 5 && r > 3) {
					r = 3.0;
				}
				return r;
			}

		}
		// Limit play reaches this line only when no big-blind branch matched, such as 1.5, 12 or
		// 25, and then r is 0. No-limit hands also return here with their capped value.
		return r;
	}
}
