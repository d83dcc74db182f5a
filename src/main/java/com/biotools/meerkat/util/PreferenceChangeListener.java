/*
 * Single-method callback, called directly on the thread that set or removed the key.
 */
package com.biotools.meerkat.util;

import java.util.EventListener;

/**
 * Told by a {@link Preferences} store each time one of its keys is set or removed.
 */
public interface PreferenceChangeListener extends EventListener {

    void preferenceChange(PreferenceChangeEvent event);

}
