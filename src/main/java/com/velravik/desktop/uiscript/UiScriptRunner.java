package com.velravik.desktop.uiscript;

import com.velravik.desktop.ui.ScalingPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Runs a small command script against the live Swing UI, e.g. to take screenshots
 * of windows and dialogs.
 *
 * <p>Only does anything when the {@code velravik.uiscript} system property names
 * a script file. Otherwise {@link #start(JFrame)} is a no-op. The script is executed
 * on a background daemon thread; GUI manipulation is routed through
 * {@code SwingUtilities.invokeAndWait}, and {@code shot <name>} writes a PNG of
 * every showing window to the directory named by {@code velravik.uiscript.out}
 * (default {@code tmp/uiscript}).
 *
 * <p>Coordinates for {@code vclick}/{@code vdclick}/{@code vhover} are in table space
 * and are mapped through the {@code ScalingPane} to the frame; {@code click}/{@code dclick}
 * take frame coordinates. Mouse events are posted to the system event queue.
 *
 * <p>Script commands, one per line, {@code #} starts a comment:
 * {@code wait <ms>}, {@code size <w> <h>}, {@code max}, {@code wsize <title-prefix> <w> <h>},
 * {@code wmax <title-prefix>}, {@code show <class> <static-getter> <getter…>} (reflectively show a window),
 * {@code click <x> <y>}, {@code vclick <x> <y>}, {@code dclick <x> <y>}, {@code vdclick <x> <y>},
 * {@code wclick <title-prefix|*> <x> <y>}, {@code wdclick <title-prefix|*> <x> <y>}, {@code vhover <x> <y>},
 * {@code closedialogs} (dispose all showing modal dialogs), {@code dialogbutton <label>},
 * {@code dialogtype <text>}, {@code wtype <title-prefix|*> <text>}, {@code wbutton <title-prefix|*> <label>},
 * {@code menu <label>}, {@code popup <label>}, {@code button <label>}, {@code combo <value>},
 * {@code treeselect <row>}, {@code call <class> <method[:arg,arg…]…>}, {@code keys <k…>},
 * {@code shot [name]}, {@code exit}. In labels and window titles {@code _} stands for a space.
 */
public final class UiScriptRunner implements Runnable {

    /** System property naming the script file. */
    public static final String SCRIPT_PROPERTY = "velravik.uiscript";

    private final JFrame initialFrame;
    private JFrame currentFrame;
    private final Path scriptPath;
    private final File outputDir;
    /**
     * Touched only on the script thread.
     */
    private int shotCount;
    /**
     * Guarded by the class lock through start.
     */
    private static boolean started;

    private UiScriptRunner(JFrame frame, Path scriptPath) {
        this.initialFrame = frame;
        this.currentFrame = frame;
        this.scriptPath = scriptPath;
        this.outputDir = new File(System.getProperty("velravik.uiscript.out", "tmp/uiscript"));
    }

    /**
     * Starts the runner if, and only if, the script property is set. Runs at most once.
     *
     * @param frame the fallback target frame until the game frame is found
     */
    public static synchronized void start(JFrame frame) {
        String scriptName = System.getProperty(SCRIPT_PROPERTY);
        // A blank property counts as unset. Since the method is static synchronized, two
        // concurrent callers can't both pass the started check.
        if (scriptName == null || scriptName.isBlank() || started) {
            return;
        }
        started = true;
        Thread thread = new Thread(new UiScriptRunner(frame, Path.of(scriptName)), "ui-script");
        // Daemon, so a script without exit does not keep the JVM alive after the UI closes.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            // The result is ignored; if the directory cannot be created, each screenshot write
            // fails and is logged.
            outputDir.mkdirs();
            // Wait up to 60 seconds for the game frame to appear.
            for (int i = 0; i < 600 && findGameFrame() == initialFrame && !isGameWindow(initialFrame); i++) {
                Thread.sleep(100);
            }

            // Runs even if the wait above timed out; commands then target initialFrame. The file
            // is read once, so edits made after this point are not seen.
            for (String rawLine : Files.readAllLines(scriptPath, StandardCharsets.UTF_8)) {
                String line = rawLine.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                log("> " + line);
                // Tokens split on runs of whitespace, so labels and titles use _ for a space. A
                // missing or non-numeric argument throws here or inside invokeAndWait, and the
                // catch in run ends the whole script rather than skipping the line.
                runCommand(line.split("\\s+"));
            }
        } catch (Exception exception) {
            log("script failed: " + exception);
            exception.printStackTrace();
        }
    }

    private void runCommand(String[] parts) throws Exception {
        // Re-resolve the game frame before every command.
        currentFrame = findGameFrame();
        switch (parts[0]) {
            // Sleeps on the script thread, so the UI keeps processing events meanwhile.
            case "wait" -> Thread.sleep(Long.parseLong(parts[1]));
            case "size" -> SwingUtilities.invokeAndWait(() -> {
                // Leaves the maximized state first so the explicit size applies to a normal
                // window; validate lays out at the new size before the next command.
                currentFrame.setExtendedState(Frame.NORMAL);
                currentFrame.setSize(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                currentFrame.validate();
            });
            case "max" -> SwingUtilities.invokeAndWait(() -> currentFrame.setExtendedState(Frame.MAXIMIZED_BOTH));
            case "wsize" -> SwingUtilities.invokeAndWait(() -> {
                Frame window = findWindow(parts[1]);
                if (window != null) {
                    window.setExtendedState(Frame.NORMAL);
                    window.setSize(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                    window.validate();
                }
            });
            case "wmax" -> SwingUtilities.invokeAndWait(() -> {
                Frame window = findWindow(parts[1]);
                if (window != null) {
                    window.setExtendedState(Frame.MAXIMIZED_BOTH);
                }
            });
            case "show" -> SwingUtilities.invokeAndWait(() -> {
                try {
                    Object target = Class.forName(parts[1]).getMethod(parts[2]).invoke(null);
                    for (int i = 3; i < parts.length; i++) {
                        // Each step is a public no-argument method looked up on the runtime class
                        // of the previous result.
                        target = target.getClass().getMethod(parts[i]).invoke(target);
                    }
                    ((java.awt.Window) target).setVisible(true);
                } catch (ReflectiveOperationException exception) {
                    log("show failed: " + exception);
                }
            });
            case "click" -> clickAt(new Point(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            case "vclick" -> clickAt(tablePointToFrame(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            case "dclick" -> doubleClickAt(new Point(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            case "vdclick" -> doubleClickAt(
                    tablePointToFrame(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            case "wclick", "wdclick" -> {
                // With *, the last showing frame in Frame.getFrames order is used.
                Frame window = parts[1].equals("*") ? findShowingFrame() : findWindow(parts[1]);
                // Windows that are not JFrames, or no match at all, make this command do nothing.
                if (window instanceof JFrame target) {
                    // Switches the target only for this command so clickAt converts against this
                    // window; the next command resets it through findGameFrame.
                    currentFrame = target;
                    Point raw = new Point(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                    if (parts[0].equals("wclick")) {
                        clickAt(raw);
                    } else {
                        doubleClickAt(raw);
                    }
                }
            }
            case "vhover" -> moveTo(tablePointToFrame(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            case "closedialogs" -> SwingUtilities.invokeAndWait(() -> {
                for (java.awt.Window window : Window.getWindows()) {
                    // Only modal dialogs are disposed; modeless ones stay open.
                    if (window instanceof Dialog dialog && dialog.isModal() && dialog.isShowing()) {
                        log("closing dialog \"" + dialog.getTitle() + "\"");
                        dialog.dispose();
                    }
                }
            });
            case "dialogbutton" -> SwingUtilities.invokeAndWait(() -> clickDialogButton(parts[1].replace('_', ' ')));
            // Underscores stay literal here, unlike in labels; runs of spaces collapse to one
            // because of the split.
            case "dialogtype" -> SwingUtilities.invokeAndWait(() -> typeIntoDialog(joinArgs(parts, 1)));
            case "wtype" -> SwingUtilities.invokeAndWait(() -> {
                Frame target = parts[1].equals("*") ? findShowingFrame() : findWindow(parts[1]);
                if (target != null) {
                    typeText(target, joinArgs(parts, 2));
                }
            });
            case "wbutton" -> SwingUtilities.invokeAndWait(() ->
                    clickWindowButton(parts[1], parts[2].replace('_', ' ')));
            case "menu" -> SwingUtilities.invokeAndWait(() -> chooseMenuItem(currentFrame,
                    parts[1].replace('_', ' ')));
            case "popup" -> SwingUtilities.invokeAndWait(() -> choosePopupItem(parts[1].replace('_', ' ')));
            case "button" -> SwingUtilities.invokeAndWait(() -> {
                AbstractButton button = findButton(currentFrame.getRootPane(), parts[1].replace('_', ' '));
                if (button == null) {
                    log("no button " + parts[1]);
                } else {
                    log("pressing button \"" + parts[1] + "\"");
                    // Deferred with invokeLater so invokeAndWait returns before the button's
                    // action runs; a modal dialog opened by that action then blocks only the event
                    // thread, and the script can go on to act on the dialog.
                    SwingUtilities.invokeLater(button::doClick);
                }
            });
            case "combo" -> SwingUtilities.invokeAndWait(() -> {
                JComboBox<?> combo = findComboBox(currentFrame.getRootPane(), joinArgs(parts, 1));
                if (combo == null) {
                    log("no combo box with item " + joinArgs(parts, 1));
                } else {
                    log("choosing \"" + joinArgs(parts, 1) + "\"");
                    // There is no break, so each matching index is selected in turn and the last
                    // match wins.
                    for (int i = 0; i < combo.getItemCount(); i++) {
                        if (String.valueOf(combo.getItemAt(i)).equals(joinArgs(parts, 1))) {
                            combo.setSelectedIndex(i);
                        }
                    }
                }
            });
            case "treeselect" -> SwingUtilities.invokeAndWait(() -> {
                String row = joinArgs(parts, 1);
                // getRowCount counts only visible rows, so rows inside collapsed nodes cannot be
                // selected.
                if (!selectTreeRow(currentFrame.getRootPane(), row)) {
                    log("no tree row " + row);
                } else {
                    log("selected tree row \"" + row + "\"");
                }
            });
            case "call" -> SwingUtilities.invokeAndWait(() -> callMethod(parts));
            case "keys" -> SwingUtilities.invokeAndWait(() -> {
                for (int i = 1; i < parts.length; i++) {
                    pressKey(currentFrame, parts[i]);
                }
            });
            case "shot" -> screenshot(parts.length > 1 ? parts[1] : "shot");
            // Ends the JVM at once; later lines are not run.
            case "exit" -> System.exit(0);
            default -> log("unknown command: " + parts[0]);
        }
    }

    /** The game's window: a showing frame titled "Poker Genius…" that contains a scaling pane. */
    private static boolean isGameWindow(JFrame frame) {
        // A showing frame whose title starts with Poker Genius and that holds a ScalingPane.
        return frame.isShowing() && frame.getTitle() != null && frame.getTitle().startsWith("Poker Genius")
                && findGamePanel(frame.getContentPane()) != null;
    }

    /** Finds the game window, or {@link #initialFrame} if there is none yet. */
    private JFrame findGameFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame jFrame && isGameWindow(jFrame)) {
                return jFrame;
            }
        }
        return initialFrame;
    }

    /** Finds the first showing top-level window whose title starts with the given (underscore-spaced) prefix. */
    private static Frame findWindow(String titlePrefix) {
        // A prefix match: the first showing frame in Frame.getFrames order wins. Null is logged
        // here, and callers treat it as nothing to do.
        String prefix = titlePrefix.replace('_', ' ');
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle() != null && frame.getTitle().startsWith(prefix)) {
                return frame;
            }
        }
        log("no window titled " + prefix);
        return null;
    }

    /** Maps table coordinates through the scaling pane to frame coordinates. */
    private Point tablePointToFrame(int x, int y) throws Exception {
        // One-element array carries the result out of the lambda, since captured locals must be
        // effectively final.
        Point[] result = new Point[1];
        SwingUtilities.invokeAndWait(() -> {
            // Requires currentFrame to contain a ScalingPane; without one the lookup yields null
            // and the exception ends the script.
            ScalingPane gamePanel = findGamePanel(currentFrame.getContentPane());
            Point viewPoint = gamePanel.toViewPoint(new Point(x, y));
            result[0] = SwingUtilities.convertPoint(gamePanel, viewPoint, currentFrame);
        });
        return result[0];
    }

    /** Clicks the button whose text/tooltip matches {@code label} in the first showing dialog that has one. */
    private static void clickDialogButton(String label) {
        for (java.awt.Window window : Window.getWindows()) {
            if (window instanceof Dialog dialog && dialog.isShowing()) {
                AbstractButton button = findButton(dialog, label);
                if (button != null) {
                    log("pressing \"" + label + "\" in dialog \"" + dialog.getTitle() + "\"");
                    // Clicked directly on the event thread, so this command returns only after the
                    // button's action, including any modal dialog it opens, has finished.
                    button.doClick();
                    return;
                }
            }
        }
        log("no dialog button labelled " + label);
    }

    /** Joins the remaining script words with spaces; {@code ${cwd}} becomes the working directory. */
    private static String joinArgs(String[] parts, int from) {
        // When from equals parts.length the result is an empty string. ${cwd} lets typed paths
        // refer to the working directory.
        String joined = String.join(" ", Arrays.copyOfRange(parts, from, parts.length));
        return joined.replace("${cwd}", System.getProperty("user.dir"));
    }

    /** Types {@code text} into the first text field of the first showing dialog that has one. */
    private static void typeIntoDialog(String text) {
        for (java.awt.Window window : Window.getWindows()) {
            if (window instanceof Dialog dialog && dialog.isShowing() && typeText(dialog, text)) {
                return;
            }
        }
        log("no dialog with a text field");
    }

    /**
     * Replaces the text of the first showing, editable, non-password text field under {@code container}
     * with {@code text} and notifies its key listeners with a KEY_TYPED event for the last character.
     */
    private static boolean typeText(Container container, String text) {
        JTextField field = findTextField(container);
        if (field == null) {
            return false;
        }
        log("typing \"" + text + "\" into a text field of \"" + windowTitle(container) + "\"");
        field.setText(text);
        // An empty text still produces a KEY_TYPED event, using a space. KEY_TYPED events must
        // carry VK_UNDEFINED as key code.
        char lastChar = text.isEmpty() ? ' ' : text.charAt(text.length() - 1);
        KeyEvent event = new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, lastChar);
        // Listeners are called directly, not through the event queue, so only this field's own key
        // listeners see the event.
        for (KeyListener listener : field.getKeyListeners()) {
            listener.keyTyped(event);
        }
        return true;
    }

    private static JTextField findTextField(Container container) {
        for (Component component : container.getComponents()) {
            // Depth-first in component order; password fields are never typed into.
            if (component instanceof JTextField field && field.isShowing() && field.isEditable()
                    && !(field instanceof javax.swing.JPasswordField)) {
                return field;
            }
            if (component instanceof Container child) {
                JTextField found = findTextField(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String windowTitle(Container container) {
        if (container instanceof Dialog dialog) {
            return dialog.getTitle();
        }
        if (container instanceof Frame frame) {
            return frame.getTitle();
        }
        return container.getName();
    }

    /** The last showing frame. */
    private static Frame findShowingFrame() {
        Frame[] frames = Frame.getFrames();
        Frame found = null;
        for (Frame frame : frames) {
            if (frame.isShowing()) {
                found = frame;
            }
        }
        return found;
    }

    /** Presses the button labelled/tooltipped {@code label} in the window whose title starts with {@code windowTitle} (or, for {@code *}, any showing window that has one). */
    private static void clickWindowButton(String windowTitle, String label) {
        java.awt.Window window = null;
        AbstractButton button = null;
        if (windowTitle.equals("*")) {
            for (Frame frame : Frame.getFrames()) {
                // Searches frames only; Frame.getFrames does not include dialogs.
                if (frame.isShowing() && (button = findButton(frame, label)) != null) {
                    window = frame;
                    break;
                }
            }
        } else {
            window = findWindow(windowTitle);
            button = window == null ? null : findButton(window, label);
        }
        if (button == null) {
            log("no button " + label + " in window " + windowTitle);
            return;
        }
        log("pressing \"" + label + "\" in window \"" + ((Frame) window).getTitle() + "\"");
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Searches the frame's menu bar (submenus included) for an item matching {@code label} and clicks it. */
    private static void chooseMenuItem(JFrame frame, String label) {
        JMenuBar menuBar = frame == null ? null : frame.getJMenuBar();
        JMenuItem found = null;
        // Stops at the first match, searching menus left to right.
        for (int i = 0; menuBar != null && found == null && i < menuBar.getMenuCount(); i++) {
            found = findMenuItem(menuBar.getMenu(i), label);
        }
        if (found == null) {
            log("no menu item " + label);
            return;
        }
        log("choosing menu item \"" + label + "\"");
        JMenuItem item = found;
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Dispatches a KEY_PRESSED event (a character, or ENTER/ESCAPE/BACKSPACE) to the frame. */
    private static void pressKey(JFrame frame, String spec) {
        char keyChar;
        int keyCode;
        // Names are case-sensitive; any other token sends only its first character, so "ab"
        // presses a.
        switch (spec) {
            case "ENTER" -> {
                keyCode = KeyEvent.VK_ENTER;
                keyChar = '\n';
            }
            case "ESCAPE" -> {
                keyCode = KeyEvent.VK_ESCAPE;
                keyChar = '\u001b';
            }
            case "BACKSPACE" -> {
                keyCode = KeyEvent.VK_BACK_SPACE;
                keyChar = '\b';
            }
            default -> {
                keyChar = spec.charAt(0);
                keyCode = KeyEvent.getExtendedKeyCodeForChar(keyChar);
            }
        }
        log("key " + spec);
        // Delivered synchronously to the frame itself, not to the focus owner. Only KEY_PRESSED is
        // sent, with no KEY_TYPED or KEY_RELEASED.
        frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                keyCode, keyChar));
    }

    /**
     * Reflectively calls a chain of methods, starting with a static one on the named class;
     * each step is {@code name[:arg,arg…]} and is called on the previous result.
     */
    private static void callMethod(String[] parts) {
        try {
            Object target = null;
            // The first step is invoked with a null target, so it must name a public static
            // method.
            Class<?> type = Class.forName(parts[1]);
            for (int i = 2; i < parts.length; i++) {
                String[] spec = parts[i].split(":", 2);
                // "name" gives no arguments; "name:" gives one empty argument, which converts only
                // for String or boolean parameters.
                String[] stringArgs = spec.length > 1 ? spec[1].split(",") : new String[0];
                // Match by name and arity, then convert the string args to the parameter types by hand.
                Method method = null;
                Object[] args = null;
                // The first candidate whose arguments all convert wins. getMethods returns methods
                // in no fixed order, so same-arity overloads that both accept the arguments may
                // resolve either way.
                for (Method candidate : type.getMethods()) {
                    if (candidate.getName().equals(spec[0])
                            && candidate.getParameterCount() == stringArgs.length) {
                        Object[] converted = parseArgs(candidate.getParameterTypes(), stringArgs);
                        if (converted != null) {
                            method = candidate;
                            args = converted;
                            break;
                        }
                    }
                }
                if (method == null) {
                    log("call: no method " + parts[i] + " on " + type.getName());
                    return;
                }
                // A void method also returns null here, so a void call ends the chain and is
                // logged as -> null.
                target = method.invoke(target, args);
                if (target == null) {
                    log("call: " + parts[i] + " -> null");
                    return;
                }
                // The next step is looked up on the runtime class of this result.
                type = target.getClass();
            }
            log("call: result " + target);
        } catch (ReflectiveOperationException exception) {
            log("call failed: " + exception);
        }
    }

    /** Converts the string args to the parameter types, or returns {@code null} if they cannot be converted. String args take {@code _} for a space. */
    private static Object[] parseArgs(Class<?>[] types, String[] stringArgs) {
        Object[] converted = new Object[stringArgs.length];
        try {
            for (int i = 0; i < stringArgs.length; i++) {
                Class<?> type = types[i];
                // Only int, double, boolean and String parameters are supported; any other type
                // rejects the candidate. parseBoolean never fails: anything but true in any case
                // is false.
                if (type == int.class || type == Integer.class) {
                    converted[i] = Integer.parseInt(stringArgs[i]);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = Double.parseDouble(stringArgs[i]);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = Boolean.parseBoolean(stringArgs[i]);
                } else if (type == String.class) {
                    converted[i] = stringArgs[i].replace('_', ' ');
                } else {
                    return null;
                }
            }
            return converted;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** Clicks the menu item labelled {@code label} in whichever context popup menu is currently showing. */
    private static void choosePopupItem(String label) {
        // Only a popup opened through menu selection appears in the selected path.
        for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
            if (element instanceof JPopupMenu popup) {
                for (Component child : popup.getComponents()) {
                    // Matches text only, not tooltip, and only direct children, so items in
                    // submenus are not found.
                    if (child instanceof JMenuItem item && label.equals(item.getText())) {
                        log("choosing popup item \"" + label + "\"");
                        SwingUtilities.invokeLater(() -> {
                            item.doClick();
                            // Clears the selection after the click so the popup closes.
                            MenuSelectionManager.defaultManager().clearSelectedPath();
                        });
                        return;
                    }
                }
            }
        }
        log("no popup item " + label);
    }

    private static JMenuItem findMenuItem(JMenu menu, String label) {
        if (menu == null) {
            return null;
        }
        for (Component child : menu.getMenuComponents()) {
            if (child instanceof JMenu sub) {
                JMenuItem found = findMenuItem(sub, label);
                if (found != null) {
                    return found;
                }
            } else if (child instanceof JMenuItem item
                    && (label.equals(item.getText()) || label.equals(item.getToolTipText()))) {
                return item;
            }
        }
        return null;
    }

    /** Selects (and scrolls into view) the first tree row under {@code container} whose last path component prints as {@code row}. */
    private static boolean selectTreeRow(Container container, String row) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTree tree) {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).equals(row)) {
                        tree.setSelectionRow(i);
                        tree.scrollRowToVisible(i);
                        return true;
                    }
                }
            }
            if (component instanceof Container child && selectTreeRow(child, row)) {
                return true;
            }
        }
        return false;
    }

    private static JComboBox<?> findComboBox(Container container, String item) {
        for (Component component : container.getComponents()) {
            // Only showing combo boxes count.
            if (component instanceof JComboBox<?> combo && combo.isShowing()) {
                for (int i = 0; i < combo.getItemCount(); i++) {
                    if (String.valueOf(combo.getItemAt(i)).equals(item)) {
                        return combo;
                    }
                }
            }
            if (component instanceof Container child) {
                JComboBox<?> found = findComboBox(child, item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AbstractButton findButton(Container container, String label) {
        for (Component component : container.getComponents()) {
            // Matches text or tooltip. Menu items are AbstractButtons too, so a menu bar under the
            // root pane can supply a match.
            if (component instanceof AbstractButton button
                    && (label.equals(button.getText()) || label.equals(button.getToolTipText()))) {
                return button;
            }
            if (component instanceof Container child) {
                AbstractButton found = findButton(child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ScalingPane findGamePanel(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof ScalingPane pane) {
                return pane;
            }
            if (component instanceof Container child) {
                ScalingPane found = findGamePanel(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Posts a left click at {@code raw} (a point in frame coordinates) to the system event queue:
     * a move to the point, then press, release and click events.
     */
    private void clickAt(Point raw) throws Exception {
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        Point screen = new Point(raw);
        // Converted on the event thread because it reads the frame's screen location; MouseEvent
        // carries both frame and screen coordinates.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.convertPointToScreen(screen, currentFrame));
        long when = System.currentTimeMillis();
        // Posted rather than dispatched, so the events are handled later on the event thread in
        // order. The sleeps give hover and press handlers time to run between them. Timestamps are
        // spaced like real input: when, +100, +160, +161 ms.
        queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_MOVED, when, 0,
                raw.x, raw.y, screen.x, screen.y, 0, false, MouseEvent.NOBUTTON));
        java.lang.Thread.sleep(80);
        queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_PRESSED, when + 100,
                InputEvent.BUTTON1_DOWN_MASK, raw.x, raw.y, screen.x, screen.y, 1,
                false, MouseEvent.BUTTON1));
        java.lang.Thread.sleep(60);
        queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_RELEASED, when + 160,
                0, raw.x, raw.y, screen.x, screen.y, 1, false, MouseEvent.BUTTON1));
        queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_CLICKED, when + 161,
                0, raw.x, raw.y, screen.x, screen.y, 1, false, MouseEvent.BUTTON1));
        log("clicked frame point " + raw);
    }

    /** Posts a MOUSE_MOVED at {@code raw} (a frame coordinate) to the system event queue, e.g. so hover tooltips appear. */
    private void moveTo(Point raw) throws Exception {
        Point screen = new Point(raw);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.convertPointToScreen(screen, currentFrame));
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(currentFrame,
                MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                raw.x, raw.y, screen.x, screen.y, 0, false, MouseEvent.NOBUTTON));
        log("moved to frame point " + raw);
    }

    /** Double-clicks at {@code raw} like {@link #clickAt}: a move to the point, then two press/release/click cycles with click counts 1 and 2. */
    private void doubleClickAt(Point raw) throws Exception {
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        Point screen = new Point(raw);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.convertPointToScreen(screen, currentFrame));
        long when = System.currentTimeMillis();
        queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_MOVED, when, 0,
                raw.x, raw.y, screen.x, screen.y, 0, false, MouseEvent.NOBUTTON));
        java.lang.Thread.sleep(80);
        // The click count goes 1 then 2, so listeners that test getClickCount() == 2 see a double
        // click on the second cycle. Each press and release are 40 ms apart, with 80 ms between
        // cycles.
        for (int clicks = 1; clicks <= 2; ++clicks) {
            long stamp = System.currentTimeMillis();
            queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_PRESSED, stamp,
                    InputEvent.BUTTON1_DOWN_MASK, raw.x, raw.y, screen.x, screen.y, clicks,
                    false, MouseEvent.BUTTON1));
            java.lang.Thread.sleep(40);
            queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_RELEASED, stamp + 40,
                    0, raw.x, raw.y, screen.x, screen.y, clicks, false, MouseEvent.BUTTON1));
            queue.postEvent(new MouseEvent(currentFrame, MouseEvent.MOUSE_CLICKED, stamp + 41,
                    0, raw.x, raw.y, screen.x, screen.y, clicks, false, MouseEvent.BUTTON1));
            java.lang.Thread.sleep(80);
        }
        log("double-clicked frame point " + raw);
    }

    private void screenshot(String name) throws Exception {
        // Counts shot commands, not windows. Extra windows get -2, -3 suffixes. For example, the
        // third shot, named table, with two windows writes 02-table.png and 02-table-2.png; from
        // the hundredth shot on the prefix has three digits.
        int sequence = shotCount++;
        SwingUtilities.invokeAndWait(() -> {
            int index = 0;
            for (java.awt.Window window : Window.getWindows()) {
                if (!window.isShowing() || window.getWidth() <= 0 || window.getHeight() <= 0) {
                    continue;
                }
                BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                // Renders the component tree into the image instead of capturing the screen, so
                // overlapping windows do not hide each other.
                window.paintAll(graphics);
                graphics.dispose();
                String suffix = index++ == 0 ? "" : "-" + index;
                File output = new File(outputDir, String.format("%02d-%s%s.png", sequence, name, suffix));
                try {
                    ImageIO.write(image, "png", output);
                    log("shot " + output + " " + window.getWidth() + "x" + window.getHeight()
                            + " " + window.getClass().getSimpleName());
                } catch (IOException exception) {
                    log("shot failed: " + exception);
                }
            }
        });
    }

    private static void log(String message) {
        System.err.println("[uiscript] " + message);
    }
}
