/*
 * One collection shared through a static field and wrapped with Collections.synchronizedList, so
 * single calls are synchronized but walking it needs the caller to hold its lock.
 */
package com.velravik.desktop.hand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The hands held while one game record is being written out. The lobby's history logger locks it
 * while it writes a hand or a tournament and empties it afterwards.
 */
public class HandCache
{
    private static final Collection entries = Collections.synchronizedList(new ArrayList());

    public static Collection entries()
    {
        return entries;
    }
}
