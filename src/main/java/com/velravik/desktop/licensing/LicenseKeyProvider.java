/*
 * Picks the source of the key by the licensing switch: the licence layer's manager when licensing
 * is on, else the legacy preference key through KeyRegistry. A key from the licence layer comes
 * back in display form, the legacy one as stored.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.Licensing;
import com.velravik.desktop.license.KeyFormatter;
import com.velravik.desktop.license.KeyRegistry;
import com.velravik.desktop.license.LicenseData;

/**
 * The licence key of this installation for reports: the key of the licence layer when licensing
 * is on, else the key stored by the legacy activation.
 */
public class LicenseKeyProvider {

    /** The current key, or {@code fallback} when none is held. */
    public String getKey(String fallback) {
        if (Licensing.isLicensingOn()) {
            com.velravik.desktop.license.LicenseManager manager =
                    com.velravik.desktop.g.activation.LicenseManager.getLicense();
            LicenseData data = manager == null ? null : manager.getLicense();
            // The fallback comes back when there is no manager, when it is not licensed or when
            // its licence has no key.
            return manager != null && manager.isLicensed() && data.getKey() != null
                    ? KeyFormatter.format(data.getKey()) : fallback;
        }
        String key = KeyRegistry.findKey();
        return key == null ? fallback : key;
    }
}
