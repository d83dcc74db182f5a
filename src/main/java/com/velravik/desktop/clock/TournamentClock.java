package com.velravik.desktop.clock;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.TournamentLevel;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.betting.panel.SoundPlayer;
import com.velravik.desktop.util.Sound;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Counts down level and break time with a Swing Timer and keeps the entry, rebuy, add-on and
 * bustout counts. Most methods call the view without a null check, so a view must be set before
 * using them.
 */
public class TournamentClock {

	protected TournamentStructure tournament;

	/** current level of tournament */
	protected TournamentLevel blindLevel;

	protected ClockFrame view;

	/** used to trigger events that cause the clock to decrement */
	protected Timer clockTimer;

	/** how long between ticks, in milliseconds */
	protected int tickMillis = 1000;

	protected int entries = 0;
	protected int rebuys = 0;
	
	protected int startingChips = 0;

	protected int rebuyChips = 0;
	
	protected int addonChips = 0;

	protected int addonCost = 0;
	
	protected int addons = 0;

	protected boolean showBlinds = false;

	protected int bustoutChips = 0;
	
	protected int bustoutFee = 0;

	protected int bustouts = 0;
	
	protected boolean chipsHidden = false;

	protected int currentLevel = 0;

	protected int lastLevel = 0;

	/**
	 * how much time in the level remains, in milliseconds.
	 */
	private long remainingMillis = 0;

	/** Length of current level, in milliseconds */
	private long levelMillis;

	private boolean paused = false;

	/** clock is started */
	private boolean started = false;

	/**
	 * should the clock be automatically paused at the end of the round?
	 */
	private boolean autoPause = false;

	private long breakMillis = 0;

	/**
	 * time remaining before last break was started, to be restored when break
	 * ends
	 */
	private long savedMillis = 0;

	private boolean onBreak = false;

	private SoundPlayer alarmPlayer;

	private Sound bingBongClip;

	private Sound alertClip;

	/**
	 * Sets up a clock to run over the tournament structure displayed in the
	 * given view. Does not yet perform any action
	 * 
	 * @param view JComponent in which tournament clock info will be displayed
	 */
	public TournamentClock(ClockFrame view) {
		tournament = null;
		this.view = view;
	}

	/**
	 * Sets up a headless clock to run given tournament structure.
	 */
	public TournamentClock(TournamentStructure tournament) {
		this.tournament = tournament;
		view = null;
	}

	public TournamentClock() {
		tournament = null;
		view = null;
	}

	/**
	 * Sets the tournament which the clock will run
	 * 
	 * @param tournament tournament to be run
	 */
	public void setTournament(TournamentStructure tournament) {
		this.tournament = tournament;
	}

	public void setView(ClockFrame theView) {
		this.view = theView;
	}

	/**
	 * Starts clock, using currently set values for levels and tournament length
	 */
	public void startClock() {

		// Requires a tournament and a view. Each call creates a new Timer.
		started = true;

		// set values for things which depend on user entry
		rebuys = entries;

		resetLevelTime();

		// Zero-based index of the final level, e.g. 12 levels give 11.
		lastLevel = tournament.getLevelCount() - 1;

		remainingMillis = levelMillis;

		// create timer that controls clock updates
		ActionListener tickListener = new ActionListener() {
			// Timer events run on the Swing event thread, so tick and view updates run there; the
			// alarm plays on a thread of its own.
			public void actionPerformed(ActionEvent evt) {
				TournamentClock.this.tick();
				view.showTime(remainingMillis);

				view.repaint();
			}
		};
		clockTimer = new Timer(tickMillis, tickListener);
		
		this.resume();
	}

	public void resetClock() {
		started = false;
		
		// endBreak also pauses the clock, so a reset clock is left stopped.
		this.endBreak();
		
		view.updatePlayIcon(Messages.getString("TournamentClock.Start"));
		
		// reset after endBreak(), which restores the time saved before a break
		remainingMillis = 0;
		currentLevel = 0;

		this.refreshView();
	}

	/**
	 * Updates values in view with new values that should be displayed
	 *
	 */
	private void refreshView() {
		view.showTime(remainingMillis);
		
		view.showLevel(currentLevel + 1);
		view.showRebuyCount(getSmallBlind());
		view.showStackSize(getBigBlind());
		view.showAddOnCount(getAnte());
									
		view.refreshStats();
		view.updateRunControls();
		view.updateTooltips();
		view.updateBreakButtons();
		
		if (this.isOnBreak()) {
			view.showBlinds(Messages.getString("TournamentClock.Break"));
		}
				
		view.repaint();
	}
	
	/**
	 * Exactly one branch runs per call, chosen by whether a break is in progress. Each tick
	 * subtracts tickMillis (1000 ms by default), and reaching zero advances the level or ends the
	 * break and then sounds the alarm.
	 */
	public void tick() {
		if (!paused && !onBreak) {
			// update remaining game time with latest values
			remainingMillis -= tickMillis;
			if (remainingMillis <= 0) {
				this.advanceLevel();
				this.refreshView();
				// sound alarm
				new Thread(this::playAlarm).start();
			}
		} // if-then
		
		if (!paused && onBreak) {
			remainingMillis -= tickMillis;
			if (remainingMillis <= 0) {
				this.endBreak();
				new Thread(this::playAlarm).start();
			} // if-then
		} // if-then
	}

	public void pause() {
		paused = true;
		clockTimer.stop();
		view.updatePlayIcon(Messages.getString("TournamentClock.Resume"));
		
		this.refreshView();
		view.repaint();	
	}

	public void resume() {
		paused = false;
		clockTimer.start();
		view.updatePlayIcon(Messages.getString("TournamentClock.Pause"));

		this.refreshView();
		view.repaint();
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isStarted() {
		return started;
	}

	/** Go to next level of tournament */
	public void advanceLevel() {
		currentLevel = currentLevel + 1;
		
		// Writes the duration into the structure and recomputes levelMillis before remainingMillis
		// is reset from it.
		this.setLevelTime(view.getLevelMinutes());
		
		if (currentLevel > lastLevel) {
			currentLevel = lastLevel;
			this.pause();
		}

		remainingMillis = levelMillis;
		
		if (autoPause) {
			this.pause();
		}
		
	}

	/**
	 * Clamps at the first level and restarts the level's time, but does not refresh the view.
	 */
	public void previousLevel() {
		currentLevel = currentLevel - 1;
		if (currentLevel < 0) {
			currentLevel = 0;
		}
		remainingMillis = levelMillis;
	}

	/**
	 * Callers must pass 1 through lastLevel + 1; the value is not clamped here.
	 */
	public void setLevel(int level) {
		// level is numbered from 1
		currentLevel = level - 1;
		remainingMillis = levelMillis;
	}

	/**
	 * Sets the duration for each level in the tournament
	 * 
	 * @param minutesPerLevel number of minutes between increases in blinds
	 */
	public void setLevelTime(int minutesPerLevel) {
		if (tournament != null) {
			tournament.setLevelDuration(minutesPerLevel, 0);
		}
		this.resetLevelTime();
	}

	/** resets level time to current setting, in minutes */
	public void resetLevelTime() {		
		// Every level uses level 0's stop value as its length in minutes, e.g. 20 gives 1,200,000
		// ms. Requires a tournament.
		levelMillis = (tournament.getLevel(0).getStopValue()) * 60 * 1000;
	}

	/**
	 * Set the number of players who will enter at the beginning of the
	 * tournament
	 * 
	 * @param entries how many players were in at the start of the tournament
	 */
	public void setEntries(int entries) {
		this.entries = entries;
	}

	public void addEntry() {
		entries++;
		view.refreshStats();
	}

	/**
	 * Keeps entries at zero or above and rebuys no greater than entries.
	 */
	public void removeEntry() {
		entries--;
		if (entries < 0) {
			entries = 0;
		}
		
		if (rebuys > entries) {
			rebuys = entries;
		}
		
		view.refreshStats();
	}

	public int getEntries() {
		return entries;
	}

	/**
	 * Sets the number of rebuys, capped at the number of entries
	 * 
	 * @param rebuys number of rebuys to be used initially
	 */
	public void setRebuys(int rebuys) {
		this.rebuys = rebuys;
		if (this.rebuys > entries) {
			this.rebuys = entries;
		}
	}

	public void addRebuy() {
		rebuys++;		
		
		if (rebuys > entries) {
			rebuys = entries;
		}
		
		view.refreshStats();
	}

	public void removeRebuy() {
		rebuys--;
		if (rebuys < 0) {
			rebuys = 0;
		}
		
		view.refreshStats();
	}

	public int getRebuys() {
		return rebuys;
	}

	public void setRebuyChips(int rebuyAmnt) {
		rebuyChips = rebuyAmnt;
	}

	public int getRebuyChips() {
		return rebuyChips;
	}

	public int rebuyTotal() {
		return rebuyChips * entries;
	}

	public double addonTotal() {
		return addons * addonCost;
	}

	public double bustoutTotal() {
		return bustouts * bustoutFee;
	}

	/**
	 * Money prize pool currently available
	 * 
	 * @return total cash entered into the prize pool
	 */
	public double totalPrizePool() {
		return this.rebuyTotal() + this.addonTotal() + this.bustoutTotal();
	}

	public void setStartingChips(int stack) {
		startingChips = stack;
	}

	public int getStartingChips() {
		return startingChips;
	}

	public int startingChipsTotal() {
		return entries * startingChips;
	}

	public int addonChipsTotal() {
		return addons * addonChips;
	}

	public int bustoutChipsTotal() {
		return bustouts * bustoutChips;
	}

	public int totalChips() {
		int rv;

		rv = startingChipsTotal() + addonChipsTotal() + bustoutChipsTotal();

		return rv;
	}

	/**
	 * Average chip stack
	 * 
	 * @return ratio of total chips to the rebuy count
	 */
	public double averageChips() {
		// If rebuys is 0, double division gives Infinity, or NaN when the total is also 0, rather
		// than throwing.
		return (double) totalChips() / (double) rebuys;
	}

	public int getAddonChips() {
		return addonChips;
	}

	public void setAddonChips(int addonChips) {
		this.addonChips = addonChips;
	}

	public int getBustoutChips() {
		return bustoutChips;
	}

	public void setBustoutChips(int bustoutChips) {
		this.bustoutChips = bustoutChips;
	}

	public void setAddonCost(int addonCost) {
		this.addonCost = addonCost;
	}

	public int getAddonCost() {
		return addonCost;
	}

	public void setBustoutFee(int bustoutFee) {
		this.bustoutFee = bustoutFee;
	}

	public int getBustoutFee() {
		return bustoutFee;
	}

	public TournamentStructure getTournament() {
		return tournament;
	}

	public void attachTournament(TournamentStructure tournament) {
		this.tournament = tournament;
	}

	/**
	 * Increases the number of tournament add-ons purchased and updates the view
	 */
	public void addAddon() {
		addons++;
		view.refreshStats();
	}

	/**
	 * Decreases the number of tournament add-ons purchased and updates the view
	 * (no limit on how far it can be decremented besides zero)
	 */
	public void removeAddon() {
		addons--;
		if (addons < 0) {
			addons = 0;
		}

		view.refreshStats();
	}

	/**
	 * sets the number of add-ons purchased
	 * 
	 * @param count number of add-ons purchased during tournament
	 */
	public void setAddons(int count) {
		addons = count;
		view.refreshStats();
	}

	/**
	 * Sets the number of bustouts and updates the view
	 */
	public void setBustouts(int count) {
		bustouts = count;
		view.refreshStats();
	}

	/**
	 * Increases the number of bustouts and updates the view
	 */
	public void addBustout() {
		bustouts++;

		view.refreshStats();
	}

	/**
	 * Decreases the number of bustouts and updates the view (never below zero)
	 */
	public void removeBustout() {
		bustouts--;
		if (bustouts < 0) {
			bustouts = 0;
		}

		view.refreshStats();
	}

	/**
	 * Prize amount is computed by the structure from the entry count; 0 without a tournament.
	 */
	public int getPrizeAmount() {
		if (tournament == null) {
			return 0;
		} else {
			return tournament.computePrizeAmount(entries);
		}
	}

	public double getSmallBlind() {
		if (tournament == null) {
			return 0;
		} else {
			// Also caches the level in blindLevel; currentLevel must be a valid level index.
			blindLevel = tournament.getLevel(this.currentLevel);
			return blindLevel.getSmallBlind();
		}
	}

	public double getBigBlind() {
		if (tournament == null) {
			return 0;
		} else {
			blindLevel = tournament.getLevel(this.currentLevel);
			return blindLevel.getBigBlind();
		}
	}

	public double getAnte() {
		if (tournament == null) {
			return 0;
		} else {
			blindLevel = tournament.getLevel(this.currentLevel);
			return blindLevel.getAnte();
		}
	}

	public void setShowBlinds(boolean showBlinds) {
		this.showBlinds = showBlinds;
	}

	public boolean isShowBlinds() {
		return showBlinds;
	}
	
	public void setChipsHidden(boolean chipsHidden) {
		this.chipsHidden = chipsHidden;
	}

	public boolean isChipsHidden() {
		return chipsHidden;
	}

	public int getBustouts() {
		return bustouts;
	}

	public int getAddonsCount() {
		return addons;
	}

	public boolean isAutoPause() {
		return autoPause;
	}

	/**
	 * Sets whether the clock pauses at the end of each level.
	 * 
	 * @param autoPause true if tournament should be paused at the end of current level
	 */
	public void setAutoPause(boolean autoPause) {
		this.autoPause = autoPause;
	}
	
	/**
	 * Starts a break where the clock currently stands with the given time (in
	 * minutes). Performs the following actions:
	 * <ul>
	 * <li> Sets onBreak to true
	 * <li> sets breakMillis to breakMinutes
	 * <li> Saves the contents of remainingMillis to savedMillis
	 * <li> copies breakMillis to remainingMillis
	 * <li> resumes the clock
	 * </ul>
	 * 
	 * @param breakMinutes Length of time for the new break
	 */
	public void startBreak(int breakMinutes) {
		onBreak = true;
		// Converted in int arithmetic, e.g. 15 minutes gives 900,000 ms.
		breakMillis = breakMinutes * 60 * 1000;
		// The level's remaining time is saved here so endBreak can restore it.
		savedMillis = remainingMillis;
		remainingMillis = breakMillis;
		
		// change break button text to 'End Break'
		view.setBreakButtonText(Messages.getString("TournamentClock.StopBreak"));
		
		this.resume();
	}
	
	/**
	 * Ends the tournament break: clears the onBreak flag, restores the time
	 * saved when the break started and pauses the clock.
	 */
	public void endBreak() {
		// Always restores savedMillis and pauses, even when no break is running (resetClock calls
		// this), so remainingMillis takes whatever time was last saved, 0 initially.
		onBreak = false;
		breakMillis = 0;
		
		remainingMillis = savedMillis;
		
		// change break button text to 'Start Break'
		view.setBreakButtonText(Messages.getString("TournamentClock.StartBreak"));
		
		this.pause();
	}

	/**
	 * @return True if the tournament is currently on a break
	 */
	public boolean isOnBreak() {
		return onBreak;
	}
	
	/**
	 * Plays sounds that signify the end of a level
	 */
	public void playAlarm() {
		// Sounds are loaded once, on first use. Three chimes 700 ms apart are followed by the
		// alert, and the sleeps block the caller for about 2.1 seconds.
		if (alarmPlayer == null) {
			alarmPlayer = new SoundPlayer();
			bingBongClip = alarmPlayer.load("data/sounds/bingbong.wav");
			alertClip = alarmPlayer.load("data/sounds/alert1.wav");
		}
		
		alarmPlayer.play(bingBongClip, -1);

		ImageLoader.sleep(700L);	

		alarmPlayer.play(bingBongClip, -1);
		
		ImageLoader.sleep(700L);	
		
		alarmPlayer.play(bingBongClip, -1);

		ImageLoader.sleep(700L);	

		alarmPlayer.play(alertClip, -1);
	}

}
