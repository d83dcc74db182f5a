/*
 * Runs the program's licence check through one shared manager from the license package. activate
 * must come first: it creates that manager once and tries a key stored by an earlier version when
 * the licence is not valid. It then shows the activation dialog or exits when there is no access,
 * and starts a background check whose warnings appear on the event thread. The other methods read
 * the shared manager and fall back to showing nothing, an empty suffix or the not-activated text
 * while it is still null.
 */
package com.velravik.desktop.g.activation;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.license.KeyFormatter;
import com.velravik.desktop.license.KeyRegistry;
import com.velravik.desktop.license.LicenseData;
import com.velravik.desktop.license.LicenseStatus;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The licence layer's entry point in the program: the startup check, the licence window and the
 * short status texts.
 */
public final class LicenseManager {

	/**
	 * Only static members; no instance is made.
	 */
	private LicenseManager() {
	}

	/** The licence manager shared by the whole program, created by the startup check. */
	private static volatile com.velravik.desktop.license.LicenseManager instance;

	/**
	 * Checks access before the main window appears and, if necessary, shows the licence window.
	 *
	 * @param parent     the window for showing dialogs
	 * @param keysFile   passed to the licence manager when it is created
	 * @param appVersion the program version
	 * @param totalDays  passed to the licence manager when it is created
	 */
	public static void activate(Component parent, Path keysFile, String appVersion, int totalDays) {
		// Later calls reuse the first manager and ignore their own keysFile, appVersion and
		// totalDays.
		com.velravik.desktop.license.LicenseManager manager = loadLicense(keysFile, appVersion, totalDays);
		// This status only decides whether to try the legacy key.
		LicenseStatus status = manager.refresh();
		// A key stored by an earlier version is activated once when the licence is not valid.
		String legacyKey = KeyRegistry.findKey();
		if (status != LicenseStatus.VALID && legacyKey != null) {
			// The activation is forced and its result discarded; hasAccess() below decides what
			// happens next.
			manager.activateKey(legacyKey, true).getStatus();
		}
		// There is no access: we show the licence window; we terminate the program without activation.
		if (!manager.hasAccess() && !ActivationDialog.show(parent, manager, true)) {
			// Exit status 0 when the dialog returns false.
			System.exit(0);
		}
		// Results may arrive on another thread; invokeLater moves the dialog onto the event
		// thread.
		manager.startBackgroundCheck(result -> SwingUtilities.invokeLater(() -> showCheckResult(parent, result)));
	}

	/**
	 * Shows the licence window, once the startup check has created the licence manager.
	 *
	 * @param parent the owner of the window
	 */
	public static void showLicenseDialog(Component parent) {
		// Read once into a local, so the null check and the call use the same manager.
		com.velravik.desktop.license.LicenseManager manager = instance;
		if (manager != null) {
			// Before activate has run there is no manager and nothing is shown.
			ActivationDialog.show(parent, manager, false);
		}
	}

	/** A short licence status: the key, the trial days left, or "not activated". */
	public static String describeLicense() {
		com.velravik.desktop.license.LicenseManager manager = instance;
		// data stays null without a manager; the condition below checks the manager before
		// touching data.
		LicenseData data = manager == null ? null : manager.getLicense();
		// A licence without a key falls through to the trial line.
		if (manager != null && manager.isLicensed() && data.getKey() != null) {
			return KeyFormatter.format(data.getKey());
		}
		// A trial at 0 days still shows the pattern; only a negative count means "not activated".
		if (manager != null && manager.getRemainingTrialDays() >= 0) {
			// For example, 5 days left formats the trial pattern with 5.
			return Messages.format("License.KeyTrialPattern", manager.getRemainingTrialDays());
		}
		return Messages.get("License.NotActivated");
	}

	/**
	 * An addition to the main window's title when one to three days of the licence or the trial
	 * are left.
	 *
	 * @return the suffix, or the empty string outside that range
	 */
	public static String titleSuffix() {
		com.velravik.desktop.license.LicenseManager manager = instance;
		if (manager == null) {
			return "";
		}
		boolean licensed = manager.isLicensed();
		// Licensed users see licence days, others trial days. For example, 3 gives a suffix, while
		// 0 or 4 gives "".
		int days = licensed ? manager.getRemainingDays() : manager.getRemainingTrialDays();
		if (days < 1 || days > 3) {
			return "";
		}
		// The leading space lets the text be appended straight to the title.
		return " " + Messages.format(licensed ? "License.TitleTimedPattern" : "License.TitleTrialPattern", days);
	}

	/** The licence manager, or <code>null</code> before the startup check. */
	public static com.velravik.desktop.license.LicenseManager getLicense() {
		return instance;
	}

	private static synchronized com.velravik.desktop.license.LicenseManager loadLicense(Path keysFile, String appVersion,
			int totalDays) {
		// Created lazily under the class lock, so concurrent startup calls share one manager.
		if (instance == null) {
			instance = com.velravik.desktop.license.LicenseManager.create(keysFile, appVersion, totalDays);
		}
		return instance;
	}

	/** Warns about a revoked, moved or inactive licence reported by the background check. */
	private static void showCheckResult(Component parent,
			com.velravik.desktop.license.LicenseManager.LicenseCheckResult result) {

		// Only these statuses warn, and invalid_key shares the not_active text; "ok" and
		// everything else stay silent.
		String code = switch (result.getResponse().getStatus()) {
			case "revoked" -> "License.Check.revoked";
			case "moved" -> "License.Check.moved";
			case "not_active", "invalid_key" -> "License.Check.not_active";
			default -> null;
		};
		if (code != null) {
			// The status text and the common follow-up text go on two lines under the activation
			// heading.
			JOptionPane.showMessageDialog(parent, Messages.get(code) + "\n" + Messages.get("License.Check.After"),
					Messages.get("KeyPromptDialog.ProductActivationHeading"), JOptionPane.WARNING_MESSAGE);
		}
	}
}
