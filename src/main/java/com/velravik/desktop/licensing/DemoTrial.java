/*
 * Keeps a demo session alive by posting a heartbeat from a background thread and turning the
 * server's reply into one of three statuses. start creates the single instance, whose constructor
 * starts the thread; runHeartbeatLoop sets checking and lastCheckTime under the instance lock
 * around each post, and getStatus reads them under the same lock. showExpiryDialogs, called from
 * outside the thread, loops on getStatus, offering retry or exit after errors and ending the
 * program on expiry. formatDuration renders the server's remaining seconds as the two largest time
 * units.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.licensing.keycode.HttpPoster;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.TimeFormatter;

import javax.swing.JOptionPane;

public class DemoTrial
{
  /**
   * Set once by start and never cleared; stop only ends the thread.
   */
  private static DemoTrial instance = null;

  private static final long HEARTBEAT_INTERVAL_SECONDS = 180L;
  /**
   * 420000 ms, i.e. 7 minutes: getStatus reports a heartbeat still running after this long as an
   * error.
   */
  private static final long EXPIRY_CHECK_MILLIS = 420000L;

  private static final String HEARTBEAT_URL = System.getProperty("velravik.legacy.heartbeat.url", "http://www.vendor.example/private/heartbeat.php");

  public static final int STATUS_OK = 1;
  public static final int STATUS_ERROR = 2;
  public static final int STATUS_EXPIRED = 3;

  private Thread heartbeatThread;
  private int status = STATUS_OK;
  private boolean checking = false;
  /**
   * Start time of the running heartbeat while checking is true, otherwise the end time of the last
   * one.
   */
  private long lastCheckTime = TimeFormatter.currentMillis();

  public static void start()
  {
    // A second call keeps the existing instance, so start never launches a second heartbeat
    // thread.
    if (instance == null)
    {
      instance = new DemoTrial();
    }
  }

  /** Whether the demo has been started in this run. */
  public static boolean isRunning()
  {
    return instance != null;
  }

  public static void stop()
  {
    if (instance != null)
    {
      synchronized (instance)
      {
        // Clearing the field under the lock makes runHeartbeatLoop's identity test fail, so the
        // loop ends after its current pass, and the thread is interrupted.
        Thread t = instance.heartbeatThread;
        instance.heartbeatThread = null;
        t.interrupt();
      }
    }
  }

  public static void showExpiryDialogs()
  {
    if (instance == null)
    {
      return;
    }
    // Loops until the status is OK or the program is told to exit; after each retry the status is
    // read again.
    while (true)
    {
      int st = instance.getStatus();
      switch (st)
      {
      case STATUS_OK:
        return;
      case STATUS_ERROR:
        Object[] options =
        {
          Messages.getString("DemoHeartbeater.TryAgainButton"),
          Messages.getString("DemoHeartbeater.ExitProgramButton") };
        int ans = JOptionPane.showOptionDialog(AppController.getInstance(), Messages
            .getString("DemoHeartbeater.InternetUnavailable"), Messages
            .getString("DemoHeartbeater.InternetUnavailableTitle"),
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            options, options[0]);
        // Index 1 is the exit button; any other answer, including closing the dialog, counts as
        // try again.
        if (ans == 1)
        {
          AppController.getInstance().exit();
          return;
        }
        instance.retryHeartbeat();
        break;
      case STATUS_EXPIRED:
        JOptionPane.showMessageDialog(AppController.getInstance(), Messages
            .getString("DemoHeartbeater.DemoExpired"));
        NagDialog.trialMode = true;
        Messages.setState("EXP");
        AppController.getInstance().exit();
        return;
      }
    }
  }

  public DemoTrial()
  {
    class HeartbeatRunner implements Runnable {
      @Override
      public void run() {
        DemoTrial.this.runHeartbeatLoop();
      }
    }
    heartbeatThread = new Thread(new HeartbeatRunner(),
        "Demoheartbeat");
    heartbeatThread.start();
  }

  public int getStatus()
  {
    int status;
    boolean checking;
    long lastCheckTime;
    // The three fields are copied under the lock so they come from the same moment; the age check
    // below runs outside it.
    synchronized (this)
    {
      status = this.status;
      checking = this.checking;
      lastCheckTime = this.lastCheckTime;
    }

    // Between heartbeats the stored status is returned unchanged; only a heartbeat in progress can
    // be reported as an error.
    if (!checking)
    {
      return status;
    }

    long millis = TimeFormatter.millisSince(lastCheckTime);

    // a heartbeat that has been running too long counts as a connection error
    if (millis > EXPIRY_CHECK_MILLIS)
    {
      return STATUS_ERROR;
    }
    return status;
  }

  public void retryHeartbeat()
  {
    // Interrupts the heartbeat thread, then calls ImageLoader.sleep(4000L) before the caller reads
    // the status again.
    heartbeatThread.interrupt();
    ImageLoader.sleep(4000L);
  }

  protected void runHeartbeatLoop()
  {
    // Checks identity on every pass so that stop, which clears heartbeatThread, ends the loop; the
    // first post is sent as soon as the thread starts.
    while (Thread.currentThread() == heartbeatThread)
    {
      synchronized (this)
      {
        checking = true;
        lastCheckTime = TimeFormatter.currentMillis();
      }
      // The post runs outside the lock, so getStatus never waits on the network.
      int newStatus = sendHeartbeat();
      synchronized (this)
      {
        checking = false;
        lastCheckTime = TimeFormatter.currentMillis();
        status = newStatus;
      }
      // 180 s between the end of one post and the start of the next.
      ImageLoader.sleep(HEARTBEAT_INTERVAL_SECONDS * 1000L);
    }
  }

  private int sendHeartbeat()
  {
    int code = Messages.demoCode;
    int i = Messages.heartbeatCount;
    String data = "code=" + code + "|" + i;
    Messages.log("HEARTBEAT >> " + HEARTBEAT_URL);
    Messages.log("HEARTBEAT >> " + data);

    String result = HttpPoster.post(HEARTBEAT_URL, data);

    Messages.log("HEARTBEAT << " + result);
    // The counter advances whether or not the post succeeded, so every attempt sends a new number.
    i++;
    Messages.heartbeatCount = i;

    // A null or empty reply, or one with no '|' such as "OK", is an error; otherwise the first
    // field picks the outcome.
    if ((result == null) || (result.length() == 0) || (result.indexOf('|') == -1))
    {
      return STATUS_ERROR;
    }
    String[] parts = result.split("\\|");
    if (parts[0].equals("ERR"))
    {
      return STATUS_ERROR;
    }
    if (parts[0].equals("END"))
    {
      return STATUS_EXPIRED;
    }
    if (parts[0].equals("OK"))
    {

      // Even an OK reply ends the demo once 50000 or more hands have been counted.
      if (HandState.getHandCount() >= 50000)
      {
        return STATUS_EXPIRED;
      }

      // The second field is the remaining time in seconds, so "OK|3600" stores 3600 before
      // refreshDemoStatus is called.
      Messages.remainingSeconds = Integer.parseInt(parts[1]);

      AppController.getInstance()
          .refreshDemoStatus();
      return STATUS_OK;
    }
    return STATUS_ERROR;
  }

  public static String getRemainingTime()
  {
    // Negative remaining time is shown as zero.
    return formatDuration(Math.max(Messages.remainingSeconds, 0));
  }

  public static String formatDuration(int seconds)
  {
    // Splits the total into days, hours, minutes and seconds; 3725 gives 0, 1, 2 and 5.
    int totalSeconds = seconds;
    int days = seconds / 86400;
    seconds %= 86400;
    int hours = seconds / 3600;
    seconds %= 3600;
    int minutes = seconds / 60;
    seconds %= 60;

    String minutesStr = "";
    Object[] minArgs =
    { new Integer(totalSeconds) };
    String valueStr = "";
    Object[] args =
    { "", "" };

    // seconds are only shown for durations under a minute
    if (totalSeconds < 60)
    {
      // Zero takes the plural pattern, since only exactly 1 uses the singular one.
      valueStr = totalSeconds != 1 ? Messages.format("DemoHeartbeater.SecondsPattern",
          minArgs) : Messages.format("DemoHeartbeater.SecondPattern", minArgs);
      args[0] = valueStr;
    }

    // Each larger unit found moves the previous text into args[1], so only the two largest
    // non-zero units survive: 3725 s becomes the hour and minute texts joined by TimePattern, and
    // 90061 s keeps day and hour and drops the minute.
    if (minutes > 0)
    {
      minArgs = new Object[1];
      minArgs[0] = new Integer(minutes);
      minutesStr = minutes != 1 ? Messages.format("DemoHeartbeater.MinutesPattern",
          minArgs) : Messages.format("DemoHeartbeater.MinutePattern", minArgs);

      args[1] = args[0];
      args[0] = minutesStr;
    }

    if (hours > 0)
    {
      minArgs = new Object[1];
      minArgs[0] = new Integer(hours);
      minutesStr = hours != 1 ? Messages.format("DemoHeartbeater.HoursPattern",
          minArgs) : Messages.format("DemoHeartbeater.HourPattern", minArgs);

      args[1] = args[0];
      args[0] = minutesStr;
    }

    if (days > 0)
    {
      minArgs = new Object[1];
      minArgs[0] = new Integer(days);
      minutesStr = days != 1 ? Messages.format("DemoHeartbeater.DaysPattern",
          minArgs) : Messages.format("DemoHeartbeater.DayPattern", minArgs);

      args[1] = args[0];
      args[0] = minutesStr;
    }

    // With a single unit, as for 45 s or 3600 s, that text is returned alone without TimePattern.
    if (args[1].equals(""))
    {
      minutesStr = (String)args[0];
    }
    else
    {
      minutesStr = Messages.format("DemoHeartbeater.TimePattern", args);
    }

    return minutesStr;
  }
}
