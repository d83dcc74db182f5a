/*
 * Runnable that a MessageAction queues on one dealer; when run, it sends that action's message raw
 * to the dealer.
 */
package com.server.secure;

import com.melsaro.table.dealer.BaseDealer;

/**
 * Task for sending a message
 */
class MessageTask implements Runnable {
    final BaseDealer dealer;

    final MessageAction owner;

    MessageTask(MessageAction owner, BaseDealer dealer) {
        this.owner = owner;
        this.dealer = dealer;
    }

    @Override
    public void run() {
        dealer.sendRawMessage(owner.message);
    }
}
