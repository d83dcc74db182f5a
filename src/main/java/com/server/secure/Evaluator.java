/*
 * Interface for scoring a client session as a single int value.
 */
package com.server.secure;

public interface Evaluator
{
    public int evaluate( ClientSession s );
}
