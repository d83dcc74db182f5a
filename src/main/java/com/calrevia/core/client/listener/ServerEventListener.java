/*
 * Callbacks for the lobby messages that only admin clients receive: the admin grant, console lines
 * and one user's ServerPacket.
 */
package com.calrevia.core.client.listener;

import com.melsaro.server.admin.ui.ServerPacket;

/**
 * The lobby messages only admins get.
 */
public interface ServerEventListener
{
    void onAdminGranted();

    /** One line of the admin console's answer. */
    void onAdminMessage(String message);

    /** The details of one user. */
    void onPacket(ServerPacket packet);
}
