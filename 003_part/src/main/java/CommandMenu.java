/*
 * Keeps the commands of one screen and shows them on an LCDUI Displayable. Plain commands are
 * shown whenever the menu is dirty and refreshed; conditional ones are added or removed on each
 * refresh() according to whether the handler, when it is a Navigator, accepts them. Commands from
 * the Displayable come through commandAction into onCommand. That method either forwards them to
 * the handler or, for menuCommand, builds a ScrollList submenu listing the available commands and
 * maps the chosen row back to its command. Shared static Commands are built once by initCommands,
 * which the constructor calls, and both command lists stay sorted by priority as they grow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class CommandMenu implements CommandHandler, CommandListener {
    public static Command menuCommand;
    public static Command selectCommand;
    public static Command cancelCommand;
    public static Command helpCommand;
    public static Command exitCommand;
    public static Command backCommand;
    public static Command nextCommand;
    public static Command doneCommand;
    public static Command clearCommand;
    /**
     * onCommand returns at once for this command, so it can sit on a screen without ever reaching
     * the handler.
     */
    public static Command noopCommand = new Command("A", Command.SCREEN, 30);
    /**
     * Guards initCommands so the shared commands are built once, until resetCommands clears it.
     */
    private static boolean initialized;
    private CommandHandler handler;
    private Displayable displayable;
    private BaseScreen owner;
    private Vector simpleCommands;
    public Command defaultCommand;
    private Command prefixCommand;
    /**
     * Set when the displayable or the plain command list changes; refresh() then re-adds the
     * prefix, plain and default commands and clears it.
     */
    private boolean dirty;
    private Vector conditionalCommands;
    /**
     * Parallel to conditionalCommands: the Boolean at each index records whether that command is
     * currently added to the displayable.
     */
    private Vector conditionalStates;
    /**
     * Priority for the next command made by newCommand; it starts at 1 and increments, so commands
     * created later sort after earlier ones.
     */
    private int nextId;
    private boolean shown;
    private ScrollList submenu;
    /**
     * Row i of submenu shows element i of this vector, so a selected index maps straight to its
     * command.
     */
    private Vector submenuCommands;
    public boolean suspended;
    /**
     * Cached result of updateDefaultCommand, returned by getDefaultCommand.
     */
    private Command defaultSelection;
    
    public CommandMenu(final CommandHandler handler) {
        initCommands();
        this.handler = handler;
        this.simpleCommands = new Vector();
        this.conditionalCommands = new Vector();
        this.conditionalStates = new Vector();
        this.nextId = 1;
        this.shown = false;
    }
    
    public final void setDisplayable(final Displayable displayable) {
        this.displayable = displayable;
        // Events are reported against this wrapper until setListener supplies another owner.
        this.owner = new FormWrapper(displayable);
        if (this.handler != null) {
            this.displayable.setCommandListener(this);
        }
        this.dirty = true;
        // A new displayable holds none of the conditional commands yet, so every state goes back
        // to false and the next refresh adds the accepted ones.
        for (int i = 0; i < this.conditionalCommands.size(); ++i) {
            this.conditionalStates.setElementAt(new Boolean(false), i);
        }
    }
    
    public final void setListener(final BaseScreen owner, final CommandHandler handler) {
        this.handler = handler;
        this.owner = owner;
        // With no displayable yet, setDisplayable installs the listener later, provided a handler
        // is set by then.
        if (this.displayable != null) {
            this.displayable.setCommandListener(this);
        }
    }
    
    public final Command addCommand(final Command command) {
        this.dirty = true;
        this.simpleCommands.addElement(command);
        // Only the appended last element can be out of order, so one backward insertion pass
        // restores sorted order.
        sortByPriority(this.simpleCommands, null);
        return command;
    }
    
    public final Command setDefaultCommand(final Command defaultCommand) {
        this.defaultCommand = defaultCommand;
        return defaultCommand;
    }
    
    public final Command addConditionalCommand(final Command command) throws IllegalStateException {
        this.conditionalCommands.addElement(command);
        this.conditionalStates.addElement(new Boolean(false));
        // States are passed along so each Boolean moves together with its command.
        sortByPriority(this.conditionalCommands, this.conditionalStates);
        return command;
    }
    
    public final Command createCommand(final int n) {
        return this.createIdCommand(n, Command.SCREEN);
    }
    
    public final Command createItemCommand(final int n) {
        return this.createIdCommand(n, Command.ITEM);
    }
    
    public final Command createOkCommand(final int n) {
        return this.createIdCommand(n, Command.OK);
    }
    
    public final Command createNavCommand(final int n) {
        return this.createIdCommand(n, Command.BACK);
    }
    
    /**
     * Conditional commands are reconciled on every call, while plain ones are re-added only when
     * dirty; nothing happens without a displayable or while suspended.
     */
    public final void refresh() {
        if (this.displayable == null || this.suspended) {
            return;
        }
        if (this.dirty && this.shown) {
            if (this.defaultCommand != null) {
                this.addToDisplay(this.defaultCommand);
            }
            this.dirty = false;
            return;
        }
        // Each accepted command not yet shown is added, each shown one no longer accepted is
        // removed, and its state flips to match; with a handler that is not a Navigator,
        // conditional commands are never shown.
        if (this.handler instanceof Navigator) {
            int n = 0;
            while (n < this.conditionalCommands.size()) {
                final boolean a = stateAt(this.conditionalStates, n);
                final Command commandAt = commandAt(this.conditionalCommands, n);
                final boolean handleCommand = ((Navigator)this.handler).handleCommand(commandAt);
                if (a != handleCommand) {
                    if (handleCommand) {
                        this.addToDisplay(commandAt);
                    }
                    else {
                        this.removeFromDisplay(commandAt);
                    }
                    this.conditionalStates.setElementAt(new Boolean(!a), n);
                }
                ++n;
            }
        }
        if (this.dirty) {
            if (this.prefixCommand != null) {
                this.addToDisplay(this.prefixCommand);
            }
            for (int i = 0; i < this.simpleCommands.size(); ++i) {
                this.addToDisplay(commandAt(this.simpleCommands, i));
            }
            if (this.defaultCommand != null) {
                this.addToDisplay(this.defaultCommand);
            }
            this.dirty = false;
        }
    }
    
    /**
     * Counts accepted conditional commands plus plain ones: with more than one the default is
     * menuCommand, with exactly one it is that command, with none it is null. Example: one
     * accepted conditional and no plain command gives that command; one of each gives a total of 2
     * and so menuCommand. Counting stops at two accepted, since more would not change the outcome.
     */
    private synchronized void updateDefaultCommand() {
        int n = 0;
        Command a = null;
        int n2 = 0;
        for (int i = 0; i < this.conditionalCommands.size(); ++i) {
            final Command commandAt = commandAt(this.conditionalCommands, i);
            if (((Navigator)this.handler).handleCommand(commandAt)) {
                ++n2;
                a = commandAt;
                if (n2 > 1) {
                    break;
                }
            }
        }
        final int size = this.simpleCommands.size();
        final int n3 = n2 + size;
        if (a == null && size == 1) {
            a = commandAt(this.simpleCommands, 0);
        }
        if (n3 > 1) {
            this.defaultSelection = CommandMenu.menuCommand;
        }
        else {
            this.defaultSelection = a;
        }
    }
    
    /**
     * Pass true to recompute; false returns the last cached value, which is null before any
     * computation.
     */
    public final Command getDefaultCommand(final boolean b) {
        if (b) {
            this.updateDefaultCommand();
        }
        return this.defaultSelection;
    }
    
    /**
     * Labels are read from LangStrings when the commands are built; calling resetCommands before
     * the next initCommands rebuilds them with the strings current at that time.
     */
    public static final void initCommands() {
        if (!CommandMenu.initialized) {
            new Command(LangStrings.getString(39), Command.SCREEN, 1);
            CommandMenu.selectCommand = new Command(LangStrings.getString(45), Command.OK, 1);
            CommandMenu.clearCommand = new Command(LangStrings.getString(37), Command.EXIT, 9);
            CommandMenu.backCommand = new Command(LangStrings.getString(42), Command.EXIT, 9);
            CommandMenu.doneCommand = new Command(LangStrings.getString(39), Command.OK, 1);
            CommandMenu.menuCommand = new Command(LangStrings.getString(1054), Command.SCREEN, 1);
            CommandMenu.nextCommand = new Command(LangStrings.getString(1031), Command.SCREEN, 18);
            CommandMenu.cancelCommand = new Command(LangStrings.getString(36), Command.BACK, 20);
            CommandMenu.helpCommand = new Command(LangStrings.getString(40), Command.EXIT, 20);
            CommandMenu.exitCommand = new Command(LangStrings.getString(41), Command.EXIT, 20);
            new Command(LangStrings.getString(1093), Command.SCREEN, 4);
            new Command(LangStrings.getString(39), Command.SCREEN, 5);
            CommandMenu.initialized = true;
        }
    }
    
    public static final void resetCommands() {
        CommandMenu.initialized = false;
    }
    
    public final void onCommand(final Command command, final BaseScreen baseScreen) {
        Command commandAt = null;
        // Any command resets OzCommunicator's timers, even the ignored noop command.
        if (OzCommunicator.instance != null) {
            OzCommunicator.instance.resetTimers();
        }
        if (command == CommandMenu.noopCommand) {
            return;
        }
        // An event from the open submenu: select picks the command under the chosen row, and any
        // other command returns to owner's screen; either way the submenu is dropped.
        if (baseScreen.equals(this.submenu)) {
            if (command == CommandMenu.selectCommand || command == List.SELECT_COMMAND) {
                final int selectedIndex;
                // Rejects -1, which ScrollList reports for no selection or while off edge, and any
                // index past the list.
                if ((selectedIndex = this.submenu.getSelectedIndex()) >= 0 && selectedIndex < this.submenuCommands.size()) {
                    commandAt = commandAt(this.submenuCommands, selectedIndex);
                }
            }
            else {
                ScreenManager.setScreen(this.owner);
            }
            this.submenu = null;
            this.submenuCommands = null;
        }
        else if (command == CommandMenu.menuCommand) {
            // show all available commands as a selectable list
            this.submenu = new ScrollList(LangStrings.getString(1054));
            this.submenuCommands = new Vector();
            final CommandMenu submenuMenu;
            (submenuMenu = this.submenu.bindMenu(this)).addCommand(CommandMenu.selectCommand);
            submenuMenu.setDefaultCommand(CommandMenu.cancelCommand);
            submenuMenu.refresh();
            // Only conditional commands the Navigator currently accepts are listed, ahead of all
            // plain commands, each under its long label when that label is not empty.
            if (this.handler instanceof Navigator) {
                for (int i = 0; i < this.conditionalCommands.size(); ++i) {
                    final Command commandAt2 = commandAt(this.conditionalCommands, i);
                    if (((Navigator)this.handler).handleCommand(commandAt2)) {
                        this.submenuCommands.addElement(commandAt2);
                        String s = null;
                        if (Config.isEmpty(s = commandAt2.getLongLabel())) {
                            s = commandAt2.getLabel();
                        }
                        this.submenu.append(s, null);
                    }
                }
            }
            for (int j = 0; j < this.simpleCommands.size(); ++j) {
                final Command commandAt3 = commandAt(this.simpleCommands, j);
                String s2 = null;
                if (Config.isEmpty(s2 = commandAt3.getLongLabel())) {
                    s2 = commandAt3.getLabel();
                }
                this.submenu.append(s2, null);
                this.submenuCommands.addElement(commandAt3);
            }
            ScreenManager.setScreen(this.submenu);
        }
        else if (this.handler != null) {
            commandAt = command;
        }
        // After the handler runs, refresh brings conditional commands in line with any state the
        // handler changed.
        if (commandAt != null) {
            // For a submenu choice, baseScreen is the submenu itself, not owner.
            this.handler.onCommand(commandAt, baseScreen);
            this.refresh();
        }
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        // LCDUI events are always reported against owner, not the Displayable, and take the menu's
        // own handling first.
        this.onCommand(command, this.owner);
    }
    
    /**
     * Moves the last element back past every neighbour with a higher priority value and stops at
     * the first that is not higher, so equal priorities keep insertion order. Example: priorities
     * 1, 5, 9 with 3 appended swaps 3 past 9 and then 5, giving 1, 3, 5, 9. When vector2 is given,
     * its Booleans receive the same swaps.
     */
    private static void sortByPriority(final Vector vector, final Vector vector2) {
        final int n = vector.size() - 2;
        for (int i = n; i >= 0; --i) {
            final Command commandAt = commandAt(vector, i);
            final Command commandAt2 = commandAt(vector, i + 1);
            if (commandAt.getPriority() <= commandAt2.getPriority()) {
                break;
            }
            vector.setElementAt(commandAt2, i);
            vector.setElementAt(commandAt, i + 1);
            if (vector2 != null) {
                final boolean a = stateAt(vector2, i);
                vector2.setElementAt(new Boolean(stateAt(vector2, i + 1)), i);
                vector2.setElementAt(new Boolean(a), i + 1);
            }
        }
    }
    
    private static Command commandAt(final Vector vector, final int n) {
        return (Command)vector.elementAt(n);
    }
    
    private static boolean stateAt(final Vector vector, final int n) {
        return (Boolean)vector.elementAt(n);
    }
    
    /**
     * The label text is looked up by string id n; n2 is the LCDUI command type.
     */
    private Command createIdCommand(final int n, final int n2) {
        return this.newCommand(LangStrings.getString(n), n2);
    }
    
    private Command newCommand(final String s, final int n) {
        return new Command(s, n, this.nextId++);
    }
    
    private void addToDisplay(final Command command) {
        this.displayable.addCommand(command);
    }
    
    private void removeFromDisplay(final Command command) {
        this.displayable.removeCommand(command);
    }
    
    /**
     * Also takes menuCommand and defaultCommand off the displayable, but defaultCommand stays set
     * and is added again by a later dirty refresh.
     */
    public final void clearCommands() {
        this.removeFromDisplay(CommandMenu.menuCommand);
        this.removeFromDisplay(this.defaultCommand);
        for (int i = 0; i < this.simpleCommands.size(); ++i) {
            this.removeFromDisplay(commandAt(this.simpleCommands, i));
        }
        this.simpleCommands.removeAllElements();
        for (int j = 0; j < this.conditionalCommands.size(); ++j) {
            this.removeFromDisplay(commandAt(this.conditionalCommands, j));
        }
        this.conditionalCommands.removeAllElements();
        this.conditionalStates.removeAllElements();
    }
}
