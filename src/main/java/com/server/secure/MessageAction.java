package com.server.secure;

import com.melsaro.table.dealer.BaseDealer;

/**
 * Visitor which sends a message to a table
 */
class MessageAction implements GameRecord.Visitor {

    final String message;

    MessageAction(TournamentTable ref2, String message) {
        this.message = message;
    }

    @Override
    public int visit(BaseDealer dealer) {
        // Each table sends the message from its own task queue rather than the caller's thread.
        dealer.enqueueTask(new MessageTask(this, dealer));
        return 0;
    }
}
