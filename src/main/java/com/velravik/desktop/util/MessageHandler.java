/*
 * Callback receiving one text message per handle call.
 */
package com.velravik.desktop.util;

public interface MessageHandler
{
	public void handle(String msg);
}
