/*
 * Holds an int that doubles as a flag, 1 for true and 0 for false, and lets a thread wait on this
 * object's monitor until the value equals a target.
 */
package com.server.secure;

public class ValueLatch
{
    int value;

    public ValueLatch(int value)
    {
        setValue(value);
    }

    public ValueLatch(boolean flag)
    {
        setFlag(flag);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public void setFlag(boolean flag)
    {
        this.value = flag ? 1 : 0;
    }

    public boolean isNotSet()
    {
        // Any value other than 1 counts as not set, for example 2 or -1.
        return value != 1;
    }

    public void awaitValue(int value)
    {
        synchronized (this)
        {
            while (this.value != value)
            {
                try
                {
                    // Interrupts are swallowed and the loop rechecks the value, so an interrupt
                    // never ends the wait.
                    wait();
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
    }

    public void awaitFlag(boolean flag)
    {
        awaitValue(flag ? 1 : 0);
    }
}
