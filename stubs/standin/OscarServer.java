/*
 * STAND-IN: a small OSCAR (ICQ) server for trying and testing the client on this machine. It is
 * written from what the client sends and expects, has its own framing code, and listens on
 * loopback only. Accounts, contact lists, presence, offline messages and details come from a
 * plain text file (stubs/accounts.txt). One port serves both the auth and the BOS side.
 *
 *   java -cp target/test-classes standin.OscarServer [port (0 = any free one)] [data file]
 *
 * Lines typed on its standard input, "online UIN" or "offline UIN", change a UIN's presence.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class OscarServer implements Runnable {
    public static final int DEFAULT_PORT = 5190;

    private final ServerSocket listener;
    /** UIN → Account */
    private final Hashtable accounts = new Hashtable();
    /** UIN → status (Long) of those online without logging in here */
    private final Hashtable online = new Hashtable();
    /** cookie (hex) → UIN */
    private final Hashtable cookies = new Hashtable();
    /** the clients that are logged in */
    private final Vector clients = new Vector();
    private final Random random = new Random();
    /** keep-alives received */
    public int keepAlives;

    private static final class Account {
        String uin, password, nick;
        /** the stored list: each item a byte array laid out as 19/6 carries it */
        final Vector items = new Vector();
        final Vector messages = new Vector();
        /** details: each a meta 2010 reply's data */
        final Vector details = new Vector();
        final Vector watched = new Vector();
        long listTime = System.currentTimeMillis() / 1000;
    }

    public OscarServer(int port, String dataFile) throws IOException {
        load(dataFile);
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        OscarServer server = new OscarServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                                             args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.out.println("stand-in listening on 127.0.0.1:" + server.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split(" +");
            if (words.length == 2 && (words[0].equals("online") || words[0].equals("offline"))) {
                server.setOnline(words[1], words[0].equals("online"));
            }
        }
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void run() {
        while (true) {
            try {
                final Socket socket = listener.accept();
                new Thread(new Runnable() {
                    public void run() {
                        new Client(socket).serve();
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- data ----

    private void load(String dataFile) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) {
                Account account = new Account();
                account.uin = f[1];
                account.password = f[2];
                account.nick = f[3];
                accounts.put(f[1], account);
                account.items.addElement(item("", 0, 0, 1, new byte[0]));
            } else if (f[0].equals("group")) {
                account(f[1]).items.addElement(item(f[3], Integer.parseInt(f[2]), 0, 1, new byte[0]));
            } else if (f[0].equals("contact")) {
                ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
                tlv(tlvs, 0x131, f[5].getBytes("UTF-8"));
                if (f[6].equals("1")) {
                    tlv(tlvs, 0x66, new byte[0]);
                }
                account(f[1]).items.addElement(item(f[4], Integer.parseInt(f[2]), Integer.parseInt(f[3]), 0, tlvs.toByteArray()));
                account(f[1]).watched.addElement(f[4]);
            } else if (f[0].equals("privacy")) {
                account(f[1]).items.addElement(privacy(Integer.parseInt(f[2]), Integer.parseInt(f[3])));
            } else if (f[0].equals("online")) {
                online.put(f[1], new Long(Long.parseLong(f[2])));
            } else if (f[0].equals("text")) {
                account(f[1]).messages.addElement(message(f[2], f[3], 1, f[4]));
            } else if (f[0].equals("file")) {
                account(f[1]).messages.addElement(message(f[2], f[3], 4, f[4] + "\u00fe" + f[5]));
            } else if (f[0].equals("info")) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                le16(data, Integer.parseInt(f[2]));
                data.write(0x0A);
                for (int i = 3; i < f.length; i++) {
                    String value = f[i].substring(2);
                    if (f[i].startsWith("b:")) {
                        data.write(Integer.parseInt(value));
                    } else if (f[i].startsWith("w:")) {
                        le16(data, Integer.parseInt(value));
                    } else {
                        byte[] text = value.getBytes();
                        le16(data, text.length + 1);
                        data.write(text);
                        data.write(0);
                    }
                }
                account(f[1]).details.addElement(data.toByteArray());
            }
        }
        in.close();
    }

    private Account account(String uin) {
        return (Account) accounts.get(uin);
    }

    private static byte[] item(String name, int groupId, int itemId, int type, byte[] tlvs) throws IOException {
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(item);
        byte[] text = name.getBytes("UTF-8");
        out.writeShort(text.length);
        out.write(text);
        out.writeShort(groupId);
        out.writeShort(itemId);
        out.writeShort(type);
        out.writeShort(tlvs.length);
        out.write(tlvs);
        return item.toByteArray();
    }

    private static byte[] privacy(int itemId, int value) throws IOException {
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        tlv(tlvs, 0xCA, new byte[] {(byte) value});
        return item("", 0, itemId, 4, tlvs.toByteArray());
    }

    /** An offline message's data as meta 65 carries it */
    private static byte[] message(String from, String date, int type, String text) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        le32(data, Long.parseLong(from));
        le16(data, Integer.parseInt(date.substring(0, 4)));
        data.write(Integer.parseInt(date.substring(5, 7)));
        data.write(Integer.parseInt(date.substring(8, 10)));
        data.write(Integer.parseInt(date.substring(11, 13)));
        data.write(Integer.parseInt(date.substring(14, 16)));
        le16(data, type);
        byte[] bytes = text.getBytes("UTF-8");
        le16(data, bytes.length + 1);
        data.write(bytes);
        data.write(0);
        return data.toByteArray();
    }

    // ---- presence ----

    /** Marks a UIN online or offline and tells the clients that have it in their lists */
    public void setOnline(String uin, boolean isOnline) {
        if (isOnline) {
            online.put(uin, new Long(0));
        } else {
            online.remove(uin);
        }
        announce(uin, isOnline ? 0 : -1);
    }

    /** Closes the connections of a UIN's logged-in clients, as a network fault would */
    public void cut(String uin) {
        Vector targets;
        synchronized (clients) {
            targets = (Vector) clients.clone();
        }
        for (int i = 0; i < targets.size(); i++) {
            Client client = (Client) targets.elementAt(i);
            if (client.account.uin.equals(uin)) {
                client.close();
            }
        }
    }

    /** status -1: offline */
    private void announce(String uin, long status) {
        Vector targets;
        synchronized (clients) {
            targets = (Vector) clients.clone();
        }
        for (int i = 0; i < targets.size(); i++) {
            Client client = (Client) targets.elementAt(i);
            if (client.account.watched.contains(uin)) {
                client.presence(uin, status);
            }
        }
    }

    private long statusOf(String uin) {
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                Client client = (Client) clients.elementAt(i);
                if (client.account.uin.equals(uin)) {
                    return client.status;
                }
            }
        }
        Long status = (Long) online.get(uin);
        return status != null ? status.longValue() : -1;
    }

    // ---- one connection ----

    private final class Client {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private int sequence = random.nextInt(0x8000);
        Account account;
        long status;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                send(1, new byte[] {0, 0, 0, 1});
                while (true) {
                    int marker = in.readUnsignedByte();
                    int channel = in.readUnsignedByte();
                    in.readUnsignedShort();
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    if (marker != 0x2A) {
                        break;
                    }
                    if (channel == 1) {
                        if (!signOn(data)) {
                            break;
                        }
                    } else if (channel == 2) {
                        snac(data);
                    } else if (channel == 4) {
                        break;
                    } else if (channel == 5) {
                        keepAlives++;
                        System.out.println("keep-alive from " + (account != null ? account.uin : "?"));
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
            boolean wasIn;
            synchronized (clients) {
                wasIn = clients.removeElement(this);
            }
            if (wasIn) {
                System.out.println("logout " + account.uin);
                announce(account.uin, statusOf(account.uin));
            }
        }

        synchronized void send(int channel, byte[] data) throws IOException {
            DataOutputStream frame = new DataOutputStream(out);
            frame.writeByte(0x2A);
            frame.writeByte(channel);
            frame.writeShort(sequence = (sequence + 1) & 0xFFFF);
            frame.writeShort(data.length);
            frame.write(data);
            frame.flush();
        }

        void sendSnac(int family, int subtype, int flags, long requestId, byte[] body) throws IOException {
            ByteArrayOutputStream snac = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(snac);
            data.writeShort(family);
            data.writeShort(subtype);
            data.writeShort(flags);
            data.writeInt((int) requestId);
            data.write(body);
            send(2, snac.toByteArray());
        }

        /** Channel 1: the hello with the UIN and password (auth) or with a cookie (BOS) */
        boolean signOn(byte[] data) throws IOException {
            Hashtable tlvs = new Hashtable();
            for (int i = 4; i + 4 <= data.length; ) {
                int length = u16(data, i + 2);
                byte[] value = new byte[length];
                System.arraycopy(data, i + 4, value, 0, length);
                tlvs.put(new Integer(u16(data, i)), value);
                i += 4 + length;
            }
            byte[] cookie = (byte[]) tlvs.get(new Integer(6));
            byte[] uin = (byte[]) tlvs.get(new Integer(1));
            if (cookie != null) {
                String owner;
                synchronized (cookies) {
                    owner = (String) cookies.remove(hex(cookie));
                }
                if (owner == null) {
                    return false;
                }
                account = account(owner);
                sendSnac(1, 3, 0, 0, new byte[] {0, 1, 0, 2, 0, 3, 0, 4, 0, 9, 0, 0x13, 0, 0x15});
                return true;
            }
            if (uin == null) {
                return true;
            }
            String name = new String(uin, "UTF-8");
            byte[] password = xor((byte[]) tlvs.get(new Integer(2)));
            Account found = account(name);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            tlv(reply, 1, uin);
            if (found == null) {
                tlv(reply, 8, new byte[] {0, 7});
            } else if (password == null || !found.password.equals(new String(password, "UTF-8"))) {
                tlv(reply, 8, new byte[] {0, 5});
            } else {
                byte[] key = new byte[16];
                random.nextBytes(key);
                synchronized (cookies) {
                    cookies.put(hex(key), name);
                }
                tlv(reply, 5, ("127.0.0.1:" + getPort()).getBytes("UTF-8"));
                tlv(reply, 6, key);
            }
            System.out.println("auth " + name + (found == null ? ": no such account" : ""));
            send(4, reply.toByteArray());
            return false;
        }

        /** Channel 2: the client's commands, answered as the login expects */
        void snac(byte[] data) throws IOException {
            if (account == null || data.length < 10) {
                return;
            }
            int family = u16(data, 0);
            int subtype = u16(data, 2);
            long requestId = ((long) u16(data, 6) << 16) | u16(data, 8);
            int start = (u16(data, 4) & 0x8000) != 0 ? 12 + u16(data, 10) : 10;
            byte[] body = new byte[data.length - start];
            System.arraycopy(data, start, body, 0, body.length);
            int command = family << 8 | subtype;
            switch (command) {
                case 0x0117:
                    sendSnac(1, 0x18, 0, requestId, body);
                    sendSnac(1, 0x13, 0, 0, new byte[] {0, 4});
                    break;
                case 0x0106:
                    sendSnac(1, 7, 0, requestId, new byte[] {0, 0});
                    break;
                case 0x0202:
                case 0x0302:
                case 0x0902:
                case 0x1302:
                    sendSnac(family, 3, 0, requestId, new byte[0]);
                    break;
                case 0x0404:
                    sendSnac(4, 5, 0, requestId, new byte[0]);
                    break;
                case 0x1304:
                    sendList(requestId);
                    break;
                case 0x1305:
                    if (body.length >= 6 && (u32(body, 0) == account.listTime && u16(body, 4) == account.items.size())) {
                        sendSnac(0x13, 0x0F, 0, requestId, body);
                    } else {
                        sendList(requestId);
                    }
                    break;
                case 0x1309:
                    // Only privacy items change here. A 19/9 body whose item is not of type 4 with
                    // a 0xCA TLV is dropped, and no 19/14 acknowledgement is sent. The real OSCAR
                    // server stores any edited item and acknowledges each edit.
                    updatePrivacy(body);
                    break;
                case 0x011E:
                    for (int i = 0; i + 8 <= body.length; i += 4 + u16(body, i + 2)) {
                        if (u16(body, i) == 6) {
                            status = u32(body, i + 4) & 0xFFFF;
                        }
                    }
                    break;
                case 0x0102:
                    ready();
                    break;
                case 0x1502:
                    meta(body, requestId);
                    break;
                // Any other command gets no answer at all. The real OSCAR server replies with an
                // error in the same family.
                default:
                    break;
            }
        }

        void sendList(long requestId) throws IOException {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(list);
            synchronized (account) {
                out.writeByte(0);
                out.writeShort(account.items.size());
                for (int i = 0; i < account.items.size(); i++) {
                    out.write((byte[]) account.items.elementAt(i));
                }
                out.writeInt((int) account.listTime);
            }
            sendSnac(0x13, 6, 0, requestId, list.toByteArray());
        }

        /** 19/9 of a privacy item: keeps its new value */
        void updatePrivacy(byte[] body) throws IOException {
            int nameLength = u16(body, 0);
            int index = 2 + nameLength;
            if (body.length < index + 8 + 5 || u16(body, index + 4) != 4 || u16(body, index + 8) != 0xCA) {
                return;
            }
            int itemId = u16(body, index + 2);
            synchronized (account) {
                for (int i = 0; i < account.items.size(); i++) {
                    byte[] item = (byte[]) account.items.elementAt(i);
                    int at = 2 + u16(item, 0);
                    if (u16(item, at + 4) == 4 && u16(item, at + 2) == itemId) {
                        account.items.setElementAt(privacy(itemId, body[index + 12]), i);
                    }
                }
            }
        }

        /** 1/2: the client is ready; it learns who is online and the others learn of it */
        void ready() throws IOException {
            synchronized (clients) {
                if (!clients.contains(this)) {
                    clients.addElement(this);
                }
            }
            System.out.println("login " + account.uin);
            for (int i = 0; i < account.watched.size(); i++) {
                String uin = (String) account.watched.elementAt(i);
                long contactStatus = statusOf(uin);
                if (contactStatus != -1) {
                    presence(uin, contactStatus);
                }
            }
            announce(account.uin, status);
        }

        void presence(String uin, long contactStatus) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] text = uin.getBytes("UTF-8");
                body.write(text.length);
                body.write(text);
                body.write(new byte[] {0, 0});
                if (contactStatus != -1) {
                    body.write(new byte[] {0, 1});
                    tlv(body, 6, new byte[] {0x10, 0, (byte) (contactStatus >> 8), (byte) contactStatus});
                    sendSnac(3, 11, 0, 0, body.toByteArray());
                } else {
                    body.write(new byte[] {0, 0});
                    sendSnac(3, 12, 0, 0, body.toByteArray());
                }
            } catch (IOException e) {
                // that client is going away
            }
        }

        /** 0x15/2: TLV 1 with chunk length, owner UIN, type and sequence (little-endian), data */
        void meta(byte[] body, long requestId) throws IOException {
            if (body.length < 14 || u16(body, 0) != 1) {
                return;
            }
            int type = u16le(body, 10);
            int sequence = u16le(body, 12);
            if (type == 60) {
                Vector messages;
                synchronized (account) {
                    messages = (Vector) account.messages.clone();
                }
                for (int i = 0; i < messages.size(); i++) {
                    sendMeta(requestId, 65, sequence, (byte[]) messages.elementAt(i));
                }
                sendMeta(requestId, 66, sequence, new byte[] {0});
            } else if (type == 62) {
                synchronized (account) {
                    account.messages.removeAllElements();
                }
            } else if (type == 2000 && body.length >= 20 && u16le(body, 14) == 1202) {
                long uin = (long) u16le(body, 18) << 16 | u16le(body, 16);
                Account target = account(String.valueOf(uin));
                for (int i = 0; target != null && i < target.details.size(); i++) {
                    sendMeta(requestId, 2010, sequence, (byte[]) target.details.elementAt(i));
                }
            }
        }

        void sendMeta(long requestId, int type, int sequence, byte[] data) throws IOException {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            le16(chunk, 8 + data.length);
            le32(chunk, Long.parseLong(account.uin));
            le16(chunk, type);
            le16(chunk, sequence);
            chunk.write(data);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            tlv(body, 1, chunk.toByteArray());
            sendSnac(0x15, 3, 0, requestId, body.toByteArray());
        }
    }

    // ---- bytes ----

    private static void tlv(ByteArrayOutputStream out, int type, byte[] value) throws IOException {
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value);
    }

    private static void le16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static void le32(ByteArrayOutputStream out, long value) {
        le16(out, (int) value);
        le16(out, (int) (value >> 16));
    }

    private static int u16(byte[] data, int index) {
        return (data[index] & 0xFF) << 8 | data[index + 1] & 0xFF;
    }

    private static long u32(byte[] data, int index) {
        return (long) u16(data, index) << 16 | u16(data, index + 2);
    }

    private static int u16le(byte[] data, int index) {
        return data[index] & 0xFF | (data[index + 1] & 0xFF) << 8;
    }

    /** The password's encoding: each byte XORed with a key, all zeros here as in the client */
    private static byte[] xor(byte[] value) {
        if (value == null) {
            return null;
        }
        byte[] key = new byte[16];
        byte[] result = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            result[i] = (byte) (value[i] ^ key[i % key.length]);
        }
        return result;
    }

    private static String hex(byte[] data) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            text.append(Integer.toHexString(data[i] & 0xFF | 0x100).substring(1));
        }
        return text.toString();
    }
}
