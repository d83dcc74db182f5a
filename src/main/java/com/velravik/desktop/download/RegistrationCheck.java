/*
 * Checks the update feed as a progress-window background task and then drives the update dialogs.
 * checkForUpdates runs run() through runWithProgress; run calls checkUpdates, which fills error,
 * askOnceName, release, pendingRelease and url, and showResult reads them in that order to pick
 * one message, ask the feed's one-time question through submitChoice and optionally pass the URL
 * to download. The download step saves the file to a temp path, checks it when the feed gave a
 * size and hash, gets an install command from UpdateFeed and starts it before ending the program.
 * The result fields only hold a result after run has finished.
 */
package com.velravik.desktop.download;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.app.ProfileBackup;
import com.velravik.desktop.licensing.ActivationClient;
import com.velravik.desktop.licensing.LicenseChecker;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.progress.BackgroundTask;
import com.velravik.desktop.ui.progress.ProgressActionListener;
import com.velravik.desktop.ui.progress.ProgressControl;
import com.sun.jna.Platform;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationCheck implements BackgroundTask
{
  /**
   * Last failure recorded by the check, a URL build or a form submission; null means none was
   * recorded.
   */
  private Exception error = null;
  /**
   * Download address for the current OS; stays null when there is no newer build that the key
   * allows.
   */
  private URL url = null;
  /**
   * Upper-cased name from the feed's ask_once element, which submitChoice matches against
   * REGISTER_KEY and EMAIL_UPDATES_KEY.
   */
  private String askOnceName = null;
  private UpdateFeed.Release release = null;
  private UpdateFeed.Release pendingRelease = null;

  public RegistrationCheck()
  {
  }

  @Override
  public int getProgress()
  {
    // Reports -1 instead of a percentage; the task also cannot be cancelled and supplies no title
    // of its own.
    return -1;
  }

  @Override
  public void cancel()
  {
  }

  @Override
  public boolean isCancellable()
  {
    return false;
  }

  @Override
  public String getTitle()
  {
    return null;
  }

  @Override
  public void run()
  {
    // Passes 200L to ImageLoader.sleep before fetching, so the feed request starts only after that
    // call returns.
    ImageLoader.sleep(200L);
    checkUpdates();
  }

  public URL getDownloadUrl() {
    return url;
  }

  /** The release chosen from the release list, or {@code null} (legacy feed or no update). */
  public UpdateFeed.Release getRelease()
  {
    return release;
  }

  /** The available update that is newer than this key's version limit allows, or {@code null}.
   *  When it is set, {@link #getDownloadUrl()} stays {@code null}. */
  public UpdateFeed.Release getPendingRelease()
  {
    return pendingRelease;
  }

  public static final String REGISTER_KEY = "REGISTER";
  public static final String EMAIL_UPDATES_KEY = "EMAIL_UPDATES";

  public URL getRegisterUrl() {
    // Carries the same code, version, platform, lang and origin query as the update URL; a system
    // property replaces the base address. A null result means buildUrlWithParams failed and error
    // holds the cause.
    return buildUrl(System.getProperty("velravik.register.url", "http://www.vendor.example/register.php"));
  }

  public Exception getError() {
    return error;
  }

  private URL buildDefaultUrl()
  {
    // Update URL with only the standard query parameters and no extra ones.
    return buildUpdateUrl(new HashMap());
  }

  /**
   * Like buildUrl but for the update form address; on failure error is set and null is returned.
   */
  private URL buildUpdateUrl(HashMap params) {
    URL url = null;
    try
    {
      url = buildUrlWithParams(System.getProperty("velravik.updates.form.url", "http://www.vendor.example/updates/updates.xml"), params);
    } catch (Exception ex) {
      ex.printStackTrace();
      this.error = ex;
    }
    return url;
  }

  private URL buildUrl(String baseUrl)
  {
    return buildUrlWithParams(baseUrl, new HashMap());
  }

  /**
   * Builds "base?code=..&version=..&platform=..&lang=..&origin=..", URL-encoding every name and
   * value as UTF-8, then appends each extra parameter, whose values must be Strings because of the
   * cast. Any failure, for example while resolving the identity or from a malformed base, is
   * stored in error and null is returned.
   */
  private URL buildUrlWithParams(String baseUrl, HashMap parameters) {
    URL url = null;
    try {
      new ActivationClient();
      String code = LicenseChecker.resolveIdentity();
      // Any system for which Messages.isWindows() is false is reported as MacOSX.
      String myPlatformStr = Messages.isWindows() ? "Windows" : "MacOSX";
      
      String str = baseUrl + "?" + URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(code, "UTF-8");
      str += "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(Messages.getVersion(), "UTF-8");
      str += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode(myPlatformStr, "UTF-8");

      str += "&" + URLEncoder.encode("lang", "UTF-8") + "="
          + URLEncoder.encode(new StringBuffer().append(Messages.getLocale().getLanguage()).toString(), "UTF-8");
      str += "&" + URLEncoder.encode("origin", "UTF-8") + "="
          + URLEncoder.encode(new StringBuffer().append(Messages.getOrigin()).toString(), "UTF-8");

      // Extra parameters follow HashMap iteration order, so their position in the query is not
      // fixed.
      for (String param : (Set<String>) parameters.keySet())
      {
        str += "&" + URLEncoder.encode(param, "UTF-8") + "=" + URLEncoder.encode((String)parameters.get(param), "UTF-8");
      }
      url = new URL(str);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      this.error = ex;
    }
    return url;
  }

  private void checkUpdates()
  {
    try
    {
      // Every result is cleared first so a reused instance never reports a previous run's outcome.
      error = null;
      url = null;
      askOnceName = null;
      release = null;
      pendingRelease = null;

      Document document = UpdateFeed.fetchFeed(UpdateFeed.getFeedUrls());
      Element root = document.getDocumentElement();

      // A feed error element ends the check with its description as the error message; nothing
      // else in the feed is read.
      NodeList errorNodes = root.getElementsByTagName("error");
      if (errorNodes.getLength() > 0)
      {
        String errorStr = ((Element)errorNodes.item(0)).getAttribute("description");
        error = new Exception(errorStr);
        return;
      }

      NodeList askOnceNodes = root.getElementsByTagName("ask_once");
      if (askOnceNodes.getLength() > 0)
      {
        // Upper-cased so that a feed name such as "register" still matches REGISTER_KEY.
        askOnceName = ((Element)askOnceNodes.item(0)).getAttribute("name").toUpperCase();
      }

      // Release-list feed first; without a release for this OS the legacy feed below is used.
      UpdateFeed.Release best = UpdateFeed.findRelease(root, UpdateFeed.currentOs());
      if (best != null) {
        // Equal versions count as up to date; only a strictly higher versionCode offers an update.
        if (best.versionCode <= Messages.getVersionCode()) return; // already the newest
        // The key's limit is checked only once the build is known to be newer, so pendingRelease
        // is set only when an update really exists.
        if (!UpdateFeed.isVersionAllowed(UpdateFeed.getLicenseVersionLimit(), best.versionCode)) {
          pendingRelease = best; // newer than the license allows: no download URL
          return;
        }
        release = best;
        url = best.url;
        return;
      }

      // Legacy feed: the first update element decides. If the feed has no update element, item(0)
      // is null and the check ends in the catch below with error set.
      NodeList updateNodes = root.getElementsByTagName("update");
      Element updateNode = (Element)updateNodes.item(0);
      String versionStr = updateNode.getAttribute("version");
      // With matches(), the lazy groups split at the first dot: "5.2" gives "5" and "2", so
      // newVersion = 5*100+2 = 502, while "5.2.1" gives "5" and "2.1", whose parseInt throws and
      // is reported as an error. A version with no dot offers no update and sets no error.
      java.util.regex.Pattern p1 = java.util.regex.Pattern.compile("(.*?)\\.(.*?)");
      Matcher m1 = p1.matcher(versionStr);
      if (m1.matches())
      {
        String versionPart1 = m1.group(1);
        String versionPart2 = m1.group(2);
        int newVersion = Integer.parseInt(versionPart1) * 100 + Integer.parseInt(versionPart2);
        if (newVersion <= Messages.getVersionCode()) return; // already the newest
        if (!UpdateFeed.isVersionAllowed(UpdateFeed.getLicenseVersionLimit(), newVersion)) {
          // Built without URL, size or hash, so only its version string is usable, for the
          // not-covered message.
          pendingRelease = new UpdateFeed.Release(versionStr, newVersion, null, -1, null);
          return;
        }
        String base = System.getProperty("velravik.updates.download.url", "https://www.vendor.example/updates");
        // OS types other than these three leave url null, which showResult reports as up to date.
        switch (Platform.getOSType())
        {
        case Platform.MAC:
          url = new URL(base + "/mac/app.zip");
          break;
        case Platform.LINUX:
          url = new URL(base + "/linux/app-linux");
          break;
        case Platform.WINDOWS:
          url = new URL(base + "/win/setup.exe");
          break;
        }
      }
    }
    catch (Exception ex) {
      // Network, XML and URL failures all end here, and showResult shows the exception's message.
      ex.printStackTrace();
      error = ex;
    }
  }

  public String getAskOnceName() {
    return askOnceName;
  }

  /**
   * Opens the update URL with the extra parameters so that the server receives the query; the
   * response body is not read.
   */
  private void sendForm(HashMap params) {
    try {
      URL updateUrl = buildUpdateUrl(params);
      updateUrl.openStream();
    } catch (Exception ex) {
      ex.printStackTrace();
      this.error = ex;
    }
  }

  public void submitChoice(boolean userChoice, AskOnceDialog dialog)
  {
    // askOnceName must have been set by checkUpdates; a name that matches neither key sends
    // nothing.
    if (askOnceName.equals(REGISTER_KEY))
    {
      String valueStr = userChoice ? "true" : "false";
      HashMap params = new HashMap();
      params.put(REGISTER_KEY, valueStr);
      sendForm(params);
    }
    else if (askOnceName.equals(EMAIL_UPDATES_KEY)) {
      String valueStr = userChoice ? "true" : "false";
      HashMap params = new HashMap();
      params.put(EMAIL_UPDATES_KEY, valueStr);
      // Only the email question reads the dialog, sending the text of its email field as an extra
      // parameter.
      params.put("email", dialog.getEmailField().getText());
      sendForm(params);
    }
  }

  /**
   * The "check for updates" command: runs the check with a progress window, then asks the feed's
   * one-time question if it has one and tells the result. A newer release the licence allows can
   * be downloaded; its installer is started and the program ends.
   */
  public static void checkForUpdates(final Component parent)
  {
    // The callback captures this instance, so showResult reads the results of this run.
    final RegistrationCheck check = new RegistrationCheck();
    runWithProgress(parent, Messages.getString("Updates.Checking"), check, new Runnable()
    {
      public void run()
      {
        showResult(parent, check);
      }
    });
  }

  private static void showResult(Component parent, RegistrationCheck check)
  {
    String title = Messages.getString("Updates.Title");
    // A failed check shows only the warning; no question is asked and no update is offered.
    if (check.getError() != null)
    {
      JOptionPane.showMessageDialog(parent, Messages.format("Updates.FailedPattern",
          check.getError().getMessage()), title, JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (check.getAskOnceName() != null)
    {
      // The one-time question is answered before the outcome is shown, and the choice is sent
      // whatever that outcome is.
      AskOnceDialog dialog = new AskOnceDialog(parent, check.getAskOnceName());
      check.submitChoice(dialog.isAccepted(), dialog);
    }
    // Checked before the URL because checkUpdates never sets url when pendingRelease is set.
    if (check.getPendingRelease() != null)
    {
      JOptionPane.showMessageDialog(parent, Messages.format("Updates.NotCoveredPattern",
          check.getPendingRelease().version), title, JOptionPane.INFORMATION_MESSAGE);
    }
    else if (check.getDownloadUrl() == null)
    {
      JOptionPane.showMessageDialog(parent, Messages.format("Updates.UpToDatePattern",
          Messages.getVersion()), title, JOptionPane.INFORMATION_MESSAGE);
    }
    else if (JOptionPane.showConfirmDialog(parent, Messages.getString("Updates.Available"), title,
        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
    {
      download(parent, check);
    }
  }

  /** Downloads the installer, checks it against the feed and starts it. */
  private static void download(final Component parent, RegistrationCheck check)
  {
    final File file;
    try
    {
      // The temp file's suffix is the last path segment of the download URL; ".../win/setup.exe"
      // gives "update-", a generated part, then "setup.exe", so the extension is kept for the
      // install command.
      String path = check.getDownloadUrl().getPath();
      file = File.createTempFile("update-", path.substring(path.lastIndexOf('/') + 1));
    }
    catch (IOException e)
    {
      JOptionPane.showMessageDialog(parent, Messages.format("Updates.FailedPattern", e.getMessage()));
      return;
    }
    final DownloadTask task = new DownloadTask(check.getDownloadUrl(), file);
    // Only the release-list feed supplies size and SHA-256; a legacy-feed download gets no
    // expected values.
    if (check.getRelease() != null)
    {
      task.setExpected(check.getRelease().size, check.getRelease().sha256);
    }
    runWithProgress(parent, Messages.getString("Updates.Downloading"), task, new Runnable()
    {
      public void run()
      {
        if (task.getError() != null)
        {
          JOptionPane.showMessageDialog(parent, Messages.format("Updates.FailedPattern",
              task.getError().getMessage()));
          return;
        }
        // An empty command, as returned for Linux, leaves the file in place and tells the user its
        // path.
        List<String> command = UpdateFeed.buildInstallCommand(file, UpdateFeed.currentOs());
        if (command.isEmpty())
        {
          JOptionPane.showMessageDialog(parent, Messages.format("Updates.SavedPattern", file));
          return;
        }
        try
        {
          // The profile backup runs before the installer starts, and the program exits only after
          // the process has started; if either step throws IOException, the failure is shown and
          // the program stays open.
          ProfileBackup.backupProfile();
          new ProcessBuilder(command).start();
          AppController.getInstance().exit();
        }
        catch (IOException e)
        {
          JOptionPane.showMessageDialog(parent, Messages.format("Updates.FailedPattern", e.getMessage()));
        }
      }
    });
  }

  /** Runs the task in a small progress window; {@code then} runs once it has finished. */
  private static void runWithProgress(Component parent, String title, BackgroundTask task,
      final Runnable then)
  {
    // The dialog is owned by the parent's frame and is shown before the task starts, so progress
    // is visible from the start.
    final JDialog window = new JDialog(JOptionPane.getFrameForComponent(parent), title);
    ProgressControl control = new ProgressControl();
    control.addProgressListener(new ProgressActionListener()
    {
      public void onTaskStarted(BackgroundTask t)
      {
      }

      public void onTaskFinished(BackgroundTask t)
      {
        // then runs only when the task finishes; a cancelled task just closes the window.
        window.dispose();
        then.run();
      }

      public void onTaskCancelled(BackgroundTask t)
      {
        window.dispose();
      }
    });
    window.getContentPane().add(control);
    window.setSize(360, 100);
    window.setLocationRelativeTo(parent);
    window.setVisible(true);
    control.start(task);
  }
}
