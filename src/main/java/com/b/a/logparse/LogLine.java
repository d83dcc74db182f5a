/*
 * Turns one text log line into a LogLine holding a timestamp, thread name, kind, channel number
 * and message, and supplies the colour, display name and text search used to show it. The static
 * parse method runs parseLine, which reads the tag after the thread and fills every field from it.
 * Room lines that carry a loginRoom element write the room name into the static roomNames table
 * that all instances share. Later calls to getRoomName and matches read that table, so a name only
 * shows once its login line has been parsed.
 */
package com.b.a.logparse;

import com.velravik.desktop.ui.common.ImageLoader;

import java.awt.Color;

public class LogLine {
    public static final Color chatColor = new Color(245, 202, 255);
    public static final Color chatLobbyColor = new Color(221, 204, 255);
    public static final Color roomColor = new Color(255, 255, 181);
    public static final Color roomLobbyColor = new Color(190, 254, 235);
    public static final Color errorColor = new Color(255, 138, 138);
    public static final Color debugColor = new Color(138, 138, 255);

    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_ROOM = 1;
    public static final int TYPE_INFO = 2;
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_DEBUG = 4;
    public static final int TYPE_STACK = 5;

    /**
     * Channels 498 to 501 are set aside for non-chat kinds and are the last four slots of the
     * 502-entry roomNames table.
     */
    public static final int STACK_INDEX = 498;
    public static final int DEBUG_INDEX = 499;
    public static final int INFO_INDEX = 500;
    public static final int ERROR_INDEX = 501;

    /**
     * Returns null for a null line, one without both '[' and ']', or one with an unrecognised
     * tag; other malformed lines can throw from the number parsing.
     */
    public static LogLine parse(String line){
        LogLine result = new LogLine();
        if (!result.parseLine(line))
            return null;

        return result;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(kind);
        buf.append('|');
        buf.append(channel);
        buf.append('|');
        buf.append(thread);
        buf.append('|');
        buf.append(timestamp);
        buf.append('|');
        // Shows at most the first 10 characters, or the whole message if it is shorter.
        buf.append(message.substring(0, Math.min(10, message.length())));
        return buf.toString();
    }

    /**
     * Each field is lowercased but text is not, so callers must pass lowercase text; empty text
     * matches every line because indexOf("") is 0.
     */
    public boolean matches(String text){
        String name = getRoomName();
        if (name.toLowerCase().indexOf(text) != -1)
            return true;

        if (thread.toLowerCase().indexOf(text) != -1)        
            return true;
        
        if (elapsedMinutes.toLowerCase().indexOf(text) != -1)        
            return true;
        
        if (message.toLowerCase().indexOf(text) != -1)
            return true;

        return false;
    }

    boolean parseLine(String ll){
        if (ll == null)
            return false;

        int threadStart = ll.indexOf('[');
        int threadEnd = ll.indexOf(']');

        if (threadStart < 0 || threadEnd < 0)
            return false;

        // The timestamp is the text before '[' minus one separator, so "12345 [main] ..." gives
        // 12345; a '[' at index 0 makes the end index -1 and throws.
        timestamp = Long.parseLong(ll.substring(0, threadStart - 1));
        thread = ll.substring(threadStart + 1, threadEnd);
        // Dividing by 60000.0 turns 90000 into 1.5 before formatting.
        elapsedMinutes = ImageLoader.formatMinutes(timestamp / 60000.0);
        // The tag starts two characters past ']', skipping "] ".
        int i = threadEnd + 2;
        if (ll.startsWith("OK  INFO", i)){
            kind = TYPE_INFO;
            channel = INFO_INDEX;
            message = ll.substring(i + "OK  INFO".length() + 1);
            return true;
        }
        if (ll.startsWith("ERR", i)){
            kind = TYPE_ERROR;
            channel = ERROR_INDEX;
            // Skips "ERR" plus one separator character.
            message = ll.substring(i + 4);
            return true;
        }
        if (ll.startsWith("STACK", i)){
            kind = TYPE_STACK;
            channel = STACK_INDEX;
            message = ll.substring(i + "STACK".length() + 1);
            return true;
        }
        if (ll.startsWith("DBG", i)){
            kind = TYPE_DEBUG;
            channel = DEBUG_INDEX;
            message = ll.substring(i + 4);
            return true;
        }
        // Accepts both the "OK  s" and bare "s" forms; the digits between the prefix and the colon
        // give the channel.
        if (ll.startsWith("OK  s", i) || ll.startsWith("s", i)){
            kind = TYPE_MESSAGE;
            int pos = ll.indexOf(':', i);
            if (pos < 0){
                System.out.println(ll);
                kind = TYPE_INFO;
                channel = INFO_INDEX;
                // A chat line with no colon has no channel to read, so it is stored as info with
                // the first four characters of the tag dropped.
                message = ll.substring(i + 4);
                return true;
            } else {
                // The channel starts 5 characters past i for "OK  s" or 1 for "s", so "OK  s12:
                // hi" gives channel 12 and message "hi".
                int num = i + 4 + 1;
                if (ll.startsWith("s", i))
                    num = i + 1;
                channel = Integer.parseInt(ll.substring(num, pos));
                message = ll.substring(pos + 2);
                return true;
            }
        }
        if (ll.startsWith("OK  r", i) || ll.startsWith("r", i)){
            kind = TYPE_ROOM;
            int pos = ll.indexOf(':', i);
            if (pos < 0) {
                System.out.println(ll);
                kind = TYPE_INFO;
                channel = INFO_INDEX;
                message = ll.substring(i + 4);
                return true;
            }
            int num = i + 4 + 1;
            if (ll.startsWith("r", i))
                num = i + 1;
            channel = Integer.parseInt(ll.substring(num, pos));
            message = ll.substring(pos + 2);
            String roomLogin = "<loginRoom name=\"";
            // A room login message records the quoted name for this channel in the shared table,
            // but only when the channel is a valid index.
            if (message.startsWith(roomLogin)){
                int last = message.indexOf('"', roomLogin.length());
                if (channel >= 0 && channel < roomNames.length)
                    roomNames[channel] = message.substring(roomLogin.length(), last);
            }

            return true;
        }
        // The general "OK " case comes last so that "OK  INFO", "OK  s" and "OK  r" are matched
        // first.
        if (ll.startsWith("OK ", i)){
            kind = TYPE_INFO;
            channel = INFO_INDEX;
            message = ll.substring(i + 4);
            return true;
        }
        // Any unrecognised tag prints the line and rejects it.
        System.err.println(">>" + ll);
        return false;
    }

    public String getRoomName(){
        String roomName = null;
        // Out-of-range channels skip the table and fall back to the channel number as text.
        if (channel >= 0 && channel < roomNames.length)
            roomName = roomNames[channel];
        if (roomName == null)
            roomName = Integer.toString(channel);
        return roomName;
    }

    public Color getColor(){
        // Channel 1 is the lobby slot, named "<Lobby>" in the static block, and gets its own
        // colour for both chat and room lines.
        if (kind == TYPE_MESSAGE)
            return (channel != 1) ? chatLobbyColor : roomLobbyColor;
        if (kind == TYPE_ROOM)
            return (channel != 1) ? chatColor : roomColor;
        // Info, error and stack lines all fall through to errorColor.
        if (kind == TYPE_DEBUG)
            return debugColor;
        else
            return errorColor;
    }

    public boolean isMessage(){
        return (kind == TYPE_MESSAGE);
    }

    public boolean isRoom(){
        return (kind == TYPE_ROOM);
    }

    public int getTextLength(){
        return message.length();
    }

    public String getFirstWord() {
        int space = message.indexOf(' ');
        // A message with no space is returned as it is, without lowercasing.
        if (space < 0)
            return message;
        return message.substring(0, space).toLowerCase();
    }


    /**
     * The 502 slots cover indices 0 to 501, including the four reserved channels.
     */
    public static String[] roomNames = new String[502];
    long timestamp;
    String elapsedMinutes;
    String thread;
    int kind;
    int channel;
    String message;

    static {
        // Every slot starts as its own number so getRoomName has text before any login line is
        // seen; the lobby and the reserved channels are then given fixed labels.
        for (int i = 0; i < roomNames.length; ++i){
            roomNames[i] = Integer.toString(i);
        }
        roomNames[1] = "<Lobby>";
        roomNames[STACK_INDEX] = "!! STACK TRACE !!";
        roomNames[DEBUG_INDEX] = ">>> DEBUG";
        roomNames[INFO_INDEX] = ">>> INFO";
        roomNames[ERROR_INDEX] = ">>> ERR";
    }
}
