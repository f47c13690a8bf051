/*
 * Runs the client's screens and its login. startApp sets things up once: it loads the settings,
 * builds the contact list with its commands and icons, and points Network.observer at run()
 * through Display.callSerially. It then shows the list and starts a LoginSession. After each
 * network change, run() updates the title with the login's progress or the last error, rebuilds
 * the list and refreshes the open contact screen. The commands log in again, exit, or close a
 * contact screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the settings from the JAD, shows the contact list and logs in with the
 * account and server the settings name. FIRE or a double tap on a contact opens its screen.
 */
public final class Client extends MIDlet implements CommandListener, ListListener, Runnable {
    private final Command connect = new Command(StringUtil.localize("connect"), Command.SCREEN, 1);
    private final Command exit = new Command(StringUtil.localize("exit"), Command.EXIT, 2);
    private final Command back = new Command(StringUtil.localize("back"), Command.BACK, 1);
    private Display display;
    private ContactList list;
    private ContactScreen screen;
    private LoginSession session;

    protected void startApp() {
        // A non-null display marks setup as done, so a later startApp call does not build the list
        // twice or log in again.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        Settings.load(this);
        // Set before the first session starts, so that reported errors can appear as alerts.
        ProtocolException.display = display;
        list = new ContactList(Settings.getValue(0));
        list.listener = this;
        list.addCommand(connect);
        list.addCommand(exit);
        list.setCommandListener(this);
        try {
            TileSheet icons = new TileSheet();
            icons.loadTiles("/icons.png", -1, -1);
            list.setIconSet(icons);
        } catch (IOException e) {
            // the list goes without icons
        }
        // The observer is called on network threads; callSerially moves run() onto the UI thread,
        // where the screens may safely be changed.
        Network.observer = new Runnable() {
            public void run() {
                display.callSerially(Client.this);
            }
        };
        display.setCurrent(list);
        login();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Network.observer = null;
        Network.connection.disconnect();
    }

    private void login() {
        // Clears the old error so the title shows the new attempt's progress instead.
        ProtocolException.last = null;
        session = new LoginSession(Settings.getValue(0), Settings.getValue(1), Settings.getValue(3), Settings.getValue(4));
        Network.start(session);
    }

    /** On the UI thread after the network's news: the title, the list and the open contact */
    public void run() {
        String state = session.getProgress() + "%";
        if (!Network.isOpen() && ProtocolException.last != null) {
            state = ProtocolException.last.getMessage();
        }
        list.setTitle(Settings.getValue(0) + " " + state);
        // The list is rebuilt when logged in or when no socket is open, so dropped contacts show
        // as offline. It is not rebuilt while a login holds a socket but has not finished.
        if (Network.isOpen() || !Network.isConnected()) {
            list.update(Settings.getInt(5));
        }
        if (screen != null) {
            screen.update();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Connect does nothing while logged in, which keeps a second login from starting.
        if (command == connect && !Network.isOpen()) {
            login();
        } else if (command == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == back) {
            // With screen null, run() stops updating the closed contact screen.
            screen = null;
            display.setCurrent(list);
        }
    }

    public void onItemSelected(ScrollListCanvas canvas) {
        Item item = list.getSelectedItem();
        // A group row has no screen of its own, so it opens nothing.
        if (item instanceof Contact) {
            screen = new ContactScreen((Contact) item);
            screen.addCommand(back);
            screen.setCommandListener(this);
            display.setCurrent(screen);
        }
    }

    public void onSelectionChanged(ScrollListCanvas canvas) {
    }

    public void onKey(ScrollListCanvas canvas, int keyCode, int event) {
    }
}
