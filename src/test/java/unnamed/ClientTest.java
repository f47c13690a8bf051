/*
 * Boots the MIDlet in MicroEmulator's headless mode against an OscarServer and drives its screens
 * as a user would. A temporary copy of unnamed.jad points Setting-4 at the server's port. The test
 * then polls the current Displayable until the contact list and then the contact screen appear,
 * and checks their rows and texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.BufferedReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.OscarServer;

/** The MIDlet under the emulator's headless device, against the stand-in. */
public class ClientTest {

    /**
     * Returns null while no MIDlet is running, so the polling loops can call this before the
     * emulator has started.
     */
    static Displayable current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null
            : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static String rows(ContactList list) {
        String rows = "";
        for (int i = 0; i < list.getItemCount(); i++) {
            // Every row renders into the one shared itemStyle, so its text must be read before the
            // next row overwrites it.
            list.populateItem(i, ScrollListCanvas.itemStyle);
            rows += ScrollListCanvas.itemStyle.text + ";";
        }
        return rows;
    }

    @Test
    public void listThenContactScreen() throws Exception {
        OscarServer server = new OscarServer(0, "stubs/accounts.txt");
        File jad = File.createTempFile("unnamed", ".jad");
        jad.deleteOnExit();
        BufferedReader in = new BufferedReader(new FileReader("unnamed.jad"));
        FileOutputStream out = new FileOutputStream(jad);
        // Each line is copied unchanged except Setting-4, which is replaced with the port the
        // server actually bound.
        for (String line; (line = in.readLine()) != null; ) {
            out.write(((line.startsWith("Setting-4:") ? "Setting-4: " + server.getPort() : line) + "\n").getBytes());
        }
        in.close();
        out.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.Client"});

        // This one 15-second deadline covers every wait below, not each wait separately.
        long end = System.currentTimeMillis() + 15000;
        while (!(current() instanceof ContactList && ((ContactList) current()).getItemCount() == 6) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        ContactList list = (ContactList) current();
        assertEquals("Friends (1/3);Dave;Bob;Eve;Work (1/1);Carol;", rows(list));

        // Key 7 jumps the selection to the last row (5), and key 1 jumps it to the first row (0).
        list.keyPressed(Canvas.KEY_NUM7);
        assertEquals(5, list.selectedIndex);
        list.keyPressed(Canvas.KEY_NUM1);
        assertEquals(0, list.selectedIndex);
        list.setSelected(2);
        list.keyPressed(list.getKeyCode(Canvas.FIRE));
        while (!(current() instanceof ContactScreen) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        ContactScreen screen = (ContactScreen) current();
        assertEquals("Bob", screen.getTitle());
        assertEquals("Are you coming tonight?", ((StringItem) screen.get(0)).getText());
        // The details arrive after the screen opens, so item 1 is polled until it starts with the
        // UIN, nick and full name.
        while (!((StringItem) screen.get(1)).getText().startsWith("100002\nBob\nRobert Brown") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(((StringItem) screen.get(1)).getText().endsWith("Chess, Music\n"));
    }
}
