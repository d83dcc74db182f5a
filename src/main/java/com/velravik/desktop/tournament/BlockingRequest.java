/*
 * Hands one integer answer from the window's thread to a waiting tournament thread through a latch
 * of count one. respond records the value and releases the latch once; waitForResponse blocks
 * until then.
 */
package com.velravik.desktop.tournament;

import java.util.concurrent.CountDownLatch;

/**
 * A question put to the user from the tournament's thread: the thread waits in
 * {@link #waitForResponse()} until a prompt on the window's thread answers with
 * {@link #respond(int)}. Only the first answer counts.
 */
public class BlockingRequest {

    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile int response;

    /** Answers the request and wakes the waiting thread. */
    public synchronized void respond(int value) {
        // Synchronized with the count check so only the first answer is stored; later calls leave
        // the value and the latch untouched.
        if (answered.getCount() > 0) {
            // The value is written before countDown, so the waiting thread sees it once await
            // returns.
            response = value;
            answered.countDown();
        }
    }

    /** Waits for the answer; an interrupted wait counts as 0 (declined). */
    public int waitForResponse() {
        try {
            answered.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the tournament thread's callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return 0;
        }
        return response;
    }
}
