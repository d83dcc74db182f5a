/*
 * Gates start-up on the legacy licence: check either returns with the shared Messages.licenseState
 * set or ends the process. A stored licence that verifies sets state 5 and skips the window.
 * Otherwise the state that the activation window leaves behind decides whether the program goes
 * on.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

/**
 * The legacy licence gate: a stored activation that verifies unlocks the program; otherwise the
 * legacy activation window is shown, and the program ends unless it leaves an activation, the
 * timed demo or online-only play behind.
 */
public final class LicenseManager {

    private LicenseManager() {
    }

    /** Activates a purchased key through the legacy activation server. */
    public static boolean activateFromCode(String key) {
        return ActivationDialog.activateFromCode(key);
    }

    /** Checks the legacy licence and asks for one when there is none. */
    public static void check() {
        if (new LicenseChecker().hasValidLicense()) {
            // Set here so that code reading the shared state later sees the program as activated
            // without any window being shown.
            Messages.licenseState = 5;
            return;
        }
        // The window is modal: its constructor returns once it is closed.
        new ActivationDialog(AppController.getInstance());
        // 2: demo with days, 3: online play only, 5: activated.
        if (Messages.licenseState != 2 && Messages.licenseState != 3
                && Messages.licenseState != 5 && !DemoTrial.isRunning()) {
            // Ends the whole process with status 0, so check only returns with one of the allowed
            // states or with the demo running.
            System.exit(0);
        }
    }
}
