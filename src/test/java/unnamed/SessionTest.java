/*
 * Runs the client's login, presence, details and keep-alive jobs through Network against one
 * OscarServer started for the whole class. The tests share the open session and Storage, so the a_
 * to g_ prefixes with NAME_ASCENDING fix their order. Later tests rely on what earlier ones left
 * behind, such as the list loaded by b_ or the connection still open in e_.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.OscarServer;

/** The jobs that talk to the server, through Network and the sessions, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    static OscarServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new OscarServer(0, "stubs/accounts.txt");
        Settings.setValue(0, 100001);
        // A short interval lets e_ see a keep-alive well within its wait.
        Network.keepAliveInterval = 300;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, then checks once more, so a condition that never
     * holds fails with "timed out".
     */
    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.holds());
    }

    static LoginSession login(String password) throws InterruptedException {
        return login("100001", password);
    }

    static LoginSession login(String uin, String password) throws InterruptedException {
        // Clearing the last error first lets the wait tell this login's failure apart from an
        // earlier one.
        ProtocolException.last = null;
        final LoginSession session = new LoginSession(uin, password, "127.0.0.1", "" + server.getPort());
        Network.start(session);
        waitFor(new Condition() {
            public boolean holds() {
                return session.isComplete() || ProtocolException.last != null;
            }
        });
        return session;
    }

    static Contact contact(String uin) {
        Contact[] contacts = Storage.getContacts();
        for (int i = 0; i < contacts.length; i++) {
            // Contacts are matched by attribute 0. An unknown UIN fails the test with an
            // AssertionError.
            if (contacts[i].getAttribute(0).equals(uin)) {
                return contacts[i];
            }
        }
        throw new AssertionError(uin);
    }

    @Test
    public void a_loginErrorsAreReported() throws Exception {
        // OscarServer answers a wrong password with TLV 8 = 5 and an unknown UIN with TLV 8 = 7.
        // The client must report these as 111 and 112. An empty password must give 117.
        login("");
        assertEquals(117, ProtocolException.last.code);
        login("wrong");
        assertEquals(111, ProtocolException.last.code);
        login("999999", "secret");
        assertEquals(112, ProtocolException.last.code);
        // None of the failed logins may leave a connection open.
        assertTrue(!Network.isOpen());
    }

    @Test
    public void b_loginLoadsListAndOfflineMessages() throws Exception {
        LoginSession session = login("secret");
        assertEquals(null, ProtocolException.last);
        assertEquals(100, session.getProgress());
        assertTrue(Network.isOpen());
        GroupEntry[] groups = Storage.getGroupEntries();
        assertEquals(2, groups.length);
        assertEquals("Friends", groups[0].getText());
        // These counts and names come from stubs/accounts.txt as OscarServer loaded it.
        assertEquals(4, Storage.getContacts().length);
        assertEquals("Bob", contact("100002").getDisplayName());
        assertTrue(contact("100005").getFlag(131));
        assertEquals(201, Settings.getInt(85));
        Record[] records = Storage.getRecords();
        assertEquals(2, records.length);
        // Records keep the server's order: the text message first, then the file message.
        assertEquals("Are you coming tonight?", ((TextRecord) records[0]).title);
        assertEquals("100002", records[0].text);
        FileRecord file = (FileRecord) records[1];
        assertEquals("report.pdf", file.fileName);
        assertEquals("The quarterly report", file.description);
    }

    @Test
    public void c_presenceSetsStatus() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // OscarServer sends the status it holds for each watched UIN once the client
                // reports ready, so this waits for that first presence.
                return contact("100003").getLong(192) == 1;
            }
        });
        assertEquals(0, contact("100004").getLong(192));
        assertEquals(-1, contact("100002").getLong(192));
        // These calls push a 3/11 for 100002 and a 3/12 for 100004, which the client must turn
        // into statuses 0 and -1.
        server.setOnline("100002", true);
        server.setOnline("100004", false);
        waitFor(new Condition() {
            public boolean holds() {
                return contact("100002").getLong(192) == 0 && contact("100004").getLong(192) == -1;
            }
        });
    }

    @Test
    public void d_detailsFillAllFields() throws Exception {
        final ServerInfo info = new ServerInfo("100002");
        // OscarServer answers a 2000/1202 request with each stored 2010 reply for the UIN. The job
        // completes once those replies have been read.
        Network.start(info);
        waitFor(new Condition() {
            public boolean holds() {
                return info.isComplete();
            }
        });
        assertEquals("Bob", info.getField(1));
        assertEquals("Robert Brown", info.getField(2));
        assertEquals("30", info.getField(10));
        assertEquals("1.2.3", info.getField(13));
        assertEquals("Engineer", info.getField(21));
        assertEquals("Chess, Music", info.getField(23));
    }

    @Test
    public void e_keepAliveWhileLoggedIn() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // Counts the channel-5 frames received. This relies on the session from b_ still
                // being open.
                return server.keepAlives > 0;
            }
        });
    }

    @Test
    public void f_secondLoginKeepsUnchangedList() throws Exception {
        Contact bob = contact("100002");
        // OscarServer replies 19/15 when the client's list time and item count match its own. The
        // client must then keep its Contact objects, and its records must stay at two.
        LoginSession session = login("secret");
        assertEquals(100, session.getProgress());
        assertSame(bob, contact("100002"));
        assertEquals(2, Storage.getRecords().length);
    }

    @Test
    public void g_lostConnectionSetsContactsOffline() throws Exception {
        Contact bob = contact("100002");
        assertEquals(0, bob.getLong(192));
        // Closing the socket on the server side makes the client see a lost connection.
        server.cut("100001");
        waitFor(new Condition() {
            public boolean holds() {
                return !Network.isConnected();
            }
        });
        // Bob goes offline while the client is away. At the next login OscarServer sends presence
        // only for contacts not at -1, so nothing about Bob arrives, and his -1 must come from the
        // client itself.
        server.setOnline("100002", false);
        login("secret");
        waitFor(new Condition() {
            public boolean holds() {
                return contact("100003").getLong(192) == 1;
            }
        });
        assertSame(bob, contact("100002"));
        assertEquals(-1, bob.getLong(192));
    }
}
