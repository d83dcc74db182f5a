package com.velravik.desktop.download;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.licensing.ActivationClient;
import com.velravik.desktop.licensing.LicenseChecker;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.progress.BackgroundTask;
import com.sun.jna.Platform;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationCheck implements BackgroundTask
{
  private Exception error = null;
  private URL url = null;
  private String askOnceName = null;
  private UpdateFeed.Release release = null;
  private UpdateFeed.Release pendingRelease = null;

  public RegistrationCheck()
  {
  }

  @Override
  public int getProgress()
  {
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
    return buildUrl("http://www.vendor.example/register.php");
  }

  public Exception getError() {
    return error;
  }

  private URL buildDefaultUrl()
  {
    return buildUpdateUrl(new HashMap());
  }

  private URL buildUpdateUrl(HashMap params) {
    URL url = null;
    try
    {
      url = new URL("http://www.vendor.example/updates/updates.xml");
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

  private URL buildUrlWithParams(String baseUrl, HashMap parameters) {
    URL url = null;
    try {
      new ActivationClient();
      String code = LicenseChecker.resolveIdentity();
      String myPlatformStr = Messages.isWindows() ? "Windows" : "MacOSX";
      
      String str = baseUrl + "?" + URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(code, "UTF-8");
      str += "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(Messages.getVersion(), "UTF-8");
      str += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode(myPlatformStr, "UTF-8");

      str += "&" + URLEncoder.encode("lang", "UTF-8") + "="
          + URLEncoder.encode(new StringBuffer().append(Messages.getLocale().getLanguage()).toString(), "UTF-8");
      str += "&" + URLEncoder.encode("origin", "UTF-8") + "="
          + URLEncoder.encode(new StringBuffer().append(Messages.getOrigin()).toString(), "UTF-8");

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
      error = null;
      url = null;
      askOnceName = null;
      release = null;
      pendingRelease = null;

      Document document = UpdateFeed.fetchFeed(UpdateFeed.getFeedUrls());
      Element root = document.getDocumentElement();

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
        askOnceName = ((Element)askOnceNodes.item(0)).getAttribute("name").toUpperCase();
      }

      // Release-list feed first; without a release for this OS the legacy feed below is used.
      UpdateFeed.Release best = UpdateFeed.findRelease(root, UpdateFeed.currentOs());
      if (best != null) {
        if (best.versionCode <= Messages.getVersionCode()) return; // already the newest
        if (!UpdateFeed.isVersionAllowed(UpdateFeed.getLicenseVersionLimit(), best.versionCode)) {
          pendingRelease = best; // newer than the license allows: no download URL
          return;
        }
        release = best;
        url = best.url;
        return;
      }

      NodeList updateNodes = root.getElementsByTagName("update");
      Element updateNode = (Element)updateNodes.item(0);
      String versionStr = updateNode.getAttribute("version");
      java.util.regex.Pattern p1 = java.util.regex.Pattern.compile("(.*?)\\.(.*?)");
      Matcher m1 = p1.matcher(versionStr);
      if (m1.matches())
      {
        String versionPart1 = m1.group(1);
        String versionPart2 = m1.group(2);
        int newVersion = Integer.parseInt(versionPart1) * 100 + Integer.parseInt(versionPart2);
        if (newVersion <= Messages.getVersionCode()) return; // already the newest
        if (!UpdateFeed.isVersionAllowed(UpdateFeed.getLicenseVersionLimit(), newVersion)) {
          pendingRelease = new UpdateFeed.Release(versionStr, newVersion, null, -1, null);
          return;
        }
        switch (Platform.getOSType())
        {
        case Platform.MAC:
          url = new URL("https://www.vendor.example/updates/mac/app.zip");
          break;
        case Platform.LINUX:
          url = new URL("https://www.vendor.example/updates/linux/app-linux");
          break;
        case Platform.WINDOWS:
          url = new URL("https://www.vendor.example/updates/win/setup.exe");
          break;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      error = ex;
    }
  }

  public String getAskOnceName() {
    return askOnceName;
  }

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
      params.put("email", dialog.getEmailField().getText());
      sendForm(params);
    }
  }
}
