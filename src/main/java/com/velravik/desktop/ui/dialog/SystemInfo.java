/*
 * Builds an HTML table of diagnostic facts about the running program and its environment, one
 * label and value row each, for display in a dialog. buildHtml pulls values from the small static
 * helpers below and from Messages. The MAC address row appears only in support or debug mode, and
 * the activation row takes its text from one of three licensing sources.
 */
package com.velravik.desktop.ui.dialog;

import com.velravik.desktop.Licensing;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.g.activation.LicenseManager;
import com.velravik.desktop.util.NetworkInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;

import turboactivate.TurboActivate;
import turboactivate.TurboActivateException;

public class SystemInfo
{
  public static String buildHtml()
  {
    // Each row is a right-aligned bold localized label cell followed by a left-aligned value cell.
    StringBuffer buff = new StringBuffer();
    buff.append("<html>");
    buff.append("<table>");
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.VersionTitle") + "</b></td>");
    buff.append("<td align=\"left\">" + versionInfo() + "</td>");
    buff.append("</tr>");
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.OperatingSystemTitle") + "</b></td>");
    buff.append("<td align=\"left\">" + osInfo() + "</td>");
    buff.append("</tr>");
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.JavaVersion") + "</b></td>");
    buff.append("<td align=\"left\">" + javaInfo() + "</td>");
    buff.append("</tr>");
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.JavaHome") + "</b></td>");
    buff.append("<td align=\"left\">" + javaHome() + "</td>");
    buff.append("</tr>");
    if (Messages.isSupportMode() || Messages.isDebugMode())
    {
      buff.append("<tr>");
      buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.MACAddress") + "</b></td>");
      buff.append("<td align=\"left\">" + NetworkInfo.getMacAddress() + "</td>");
      buff.append("</tr>");
    }
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.MemoryUsage") + "</b></td>");
    buff.append("<td align=\"left\">" + getMemoryUsage() + "%</td>");
    buff.append("</tr>");
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.WorkingDirectory") + "</b></td>");
    // An empty path made absolute resolves against the current working directory, so this row
    // shows where the program was started from.
    File workingDir = new File("");
    buff.append("<td align=\"left\">" + workingDir.getAbsolutePath() + "</td>");
    buff.append("</tr>");
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.UserSettings") + "</b></td>");
    buff.append("<td align=\"left\">" + Messages.getUserSettingsDir() + "</td>");
    buff.append("</tr>");
    buff.append("<tr>");
    buff.append("<td align=\"right\"><b>" + Messages.getString("SystemInfo.LocaleTitle") + "</b></td>");
    // Shows the locale code in parentheses followed by its country and language names, e.g.
    // "(en_US) United States English".
    buff.append("<td align=\"left\">(" + Messages.getLocale() + ") " +
      Messages.getLocale().getDisplayCountry() + " " + Messages.getLocale().getDisplayLanguage() + "</td>");
    buff.append("</tr>");
    buff.append("<tr>");
    // Licensing being on takes precedence; otherwise a non-Turbo build is reported as a
    // development build, and only the remaining case queries TurboActivate.
    String activationKey = new String();
    if (Licensing.isLicensingOn())
    {
      activationKey += LicenseManager.describeLicense();
    }
    else if (Licensing.isTurbo() == false)
    {
      activationKey += "Development build (licensing disabled)";
    }
    else
    {
      try
      {
        TurboActivate activator = new TurboActivate("YOUR_TURBOACTIVATE_VERSION_GUID");
        // A valid product key is shown as the key itself; anything else is reported as a trial
        // version.
        if (activator.IsProductKeyValid())
        {
          activationKey += activator.GetPKey();
        }
        else
        {
          activationKey += "Trial Version";
        }
      }
      catch (TurboActivateException e)
      {
        // Errors from the activation library are not rethrown; their message becomes the cell
        // text, so the rest of the page still renders.
        activationKey += e.getMessage();
      }
      catch (UnsupportedEncodingException e)
      {
        activationKey += e.getMessage();
      }
    }
    buff.append("<td align=\"right\"><b>" + Messages.getString("KeyPromptDialog.ActivationKeyTitle ") + "</b></td>");
    buff.append("<td align=\"left\">" + activationKey + "</td>");
    buff.append("</tr>");
    buff.append("</table>");
    buff.append("</html>");
    return buff.toString();
  }
  private static String osInfo()
  {
    // Name, architecture and version joined with single spaces.
    return (System.getProperty("os.name") + " " +
      System.getProperty("os.arch") + " " +
      System.getProperty("os.version"));
  }
  private static String javaInfo()
  {
    return System.getProperty("java.version") + " " +
      System.getProperty("java.vm.name") + " " +
      System.getProperty("java.vm.version");
  }
  private static String javaHome()
  {
    return System.getProperty("java.home");
  }
  private static String versionInfo()
  {
    return Messages.format(
      "SystemInfo.VersionStringPattern",
      new Object[] {Messages.getVersion(), Messages.getBuildNumber(), Messages.getBuildDate()});
  }
  /**
   * Returns the JVM's current heap size (totalMemory) as a rounded percentage of the maximum it
   * may grow to, e.g. 256 MB of 1024 MB gives 25.
   */
  public static int getMemoryUsage()
  {
    Runtime runtime = Runtime.getRuntime();
    runtime.freeMemory();
    // Multiplying by 100 before the floating-point division keeps the fraction until Math.round,
    // so 1 of 3 gives 33 rather than 0.
    return (int) java.lang.Math.round((double) (100L * runtime.totalMemory()) / runtime.maxMemory());
  }
}
