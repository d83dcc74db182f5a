/*
 * Evaluator that scores a client session 1 when it is active and 0 otherwise.
 */
package com.melsaro.table.dealer;

import com.server.secure.ClientSession;
import com.server.secure.Evaluator;

class ReadySeatCounter implements Evaluator
{

  /**
   * The dealer argument is not kept, so the counter holds no state.
   */
  ReadySeatCounter(BaseDealer aOuter)
  {
  }

  @Override
  public int evaluate(ClientSession object)
  {
    // count the active clients.
    return object.isActive() ? 1 : 0;
  }

}
