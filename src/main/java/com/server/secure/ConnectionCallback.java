/*
 * Evaluator that tells its ServerLink whether the given session is alive for one player name,
 * treating a null session as not alive.
 */
package com.server.secure;

class ConnectionCallback implements Evaluator {
   final ServerLink link;
   final String name;

  ConnectionCallback(ServerLink link, String name) {
      this.link = link;
      this.name = name;
     }

   @Override
   public int evaluate(ClientSession session) {
      this.link.sendAliveReport(this.name, session != null?session.isAlive():false);
      return 0;
     }
  }
