/*
 * A minimal EventObject whose source is the Preferences store that changed. It carries only the
 * key, not the old or new value.
 */
package com.biotools.meerkat.util;

import java.util.EventObject;

/**
 * One change in a {@link Preferences} store. The key is the very String object the caller passed
 * to the setter, so listeners may compare it with {@code ==} against their own constants.
 */
public class PreferenceChangeEvent extends EventObject {

    private final String key;

    public PreferenceChangeEvent(Preferences source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
