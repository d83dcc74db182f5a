/*
 * Drives the admin player panel without a server. A Connection2 subclass records what the
 * controller sends, and a search must send exactly the details command that MessageParser builds.
 * A dynamic proxy of both listener interfaces hands each parsed packet to setPlayer. The panel is
 * then walked as a component tree to collect label and text contents and check boxes, which are
 * compared with the packet's values.
 */
package com.melsaro.server.admin.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrevia.admin.MessageParser;
import com.calrevia.core.client.listener.LobbyListener;
import com.calrevia.core.client.listener.ServerEventListener;
import com.server.listen.Connection2;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * The admin's player view as an admin tool joins it: a search asks the lobby for the user's
 * details, and the lobby's UserDetails reply, read by MessageParser, fills the panel.
 */
class PlayerPanelTest {

    @Test
    void showsThePlayerTheLobbyDescribes() {
        final List<String> sent = new ArrayList<>();
        Connection2 lobby = new Connection2() {
            @Override
            public void send(String message) {
                sent.add(message);
            }
        };
        final PlayerPanel panel = new PlayerPanel(new AdminController(lobby));
        panel.search("bob");
        // The expected request comes from the same builder with an empty third argument, so the
        // test pins the command and its arguments rather than literal text.
        assertEquals(List.of(new MessageParser().buildUserCommand("details", "bob", "")), sent);

        // the admin tool's lobby listener hands each UserDetails packet to the panel
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { LobbyListener.class, ServerEventListener.class }, (p, m, a) -> {
                    // Only onPacket is acted on, and its first argument is the packet; every other
                    // callback gets null.
                    if (m.getName().equals("onPacket"))
                        panel.setPlayer((ServerPacket) a[0]);
                    return null;
                });
        new MessageParser().parse("<UserDetails name=\"bob/Bob Smith\" key=\"ABCD-1234\" bankroll=\"1250.5\""
                + " inplay=\"40.0\" chat=\"true\" access=\"USER\" table=\"Ruby\" banned=\"false\" online=\"true\""
                + " aliases=\"bob, bobby\"/>", (LobbyListener) listener);

        List<String> texts = new ArrayList<>();
        List<AbstractButton> boxes = new ArrayList<>();
        collect(panel, texts, boxes);
        // The bankroll is shown with a thousands separator and cents, and the in-play sum in
        // parentheses without cents.
        assertTrue(texts.containsAll(List.of("bob/Bob Smith", "ABCD-1234", "Ruby", "$1,250.50", "($40)", "USER")), texts.toString());
        // Boxes are collected in tree order, so the first is chat and the second banned, and
        // reordering the panel's boxes changes what each index means.
        assertTrue(boxes.get(0).isSelected(), "chat allowed");
        assertFalse(boxes.get(1).isSelected(), "banned");
    }

    private static void collect(Component c, List<String> texts, List<AbstractButton> boxes) {
        // Labels and text components are collected in tree order, and every Container, Swing
        // components included, is descended into.
        if (c instanceof JLabel)
            texts.add(((JLabel) c).getText());
        if (c instanceof JTextComponent)
            texts.add(((JTextComponent) c).getText());
        if (c instanceof javax.swing.JCheckBox)
            boxes.add((AbstractButton) c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                collect(child, texts, boxes);
    }
}
