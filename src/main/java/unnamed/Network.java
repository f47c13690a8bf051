package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the server and the sessions that run over it. Each socket has a reader
 * thread that parses its frames; every packet goes to the running sessions one at a time, in
 * arrival order, under one lock (the session list). Presence (3/11, 3/12) goes onto the
 * Contacts, and a HelloMessage keeps the connection alive while logged in.
 */
public final class Network {
    public static final Plain connection = new Plain();
    /** Told after a packet is handled or the sessions change; it runs on the network's thread */
    public static Runnable observer;
    /** Milliseconds between keep-alives while logged in */
    public static long keepAliveInterval = 60000;

    private static final Vector sessions = new Vector();
    private static boolean open;
    private static boolean ticking;
    private static long lastHello;

    /** A socket connection through Connector */
    public static final class Plain {
        private StreamConnection socket;
        private DataInputStream input;
        private OutputStream output;

        /** Opens a socket to "host:port", closing any socket it has, and starts its reader */
        public synchronized void connect(String address) throws ProtocolException {
            disconnect();
            try {
                socket = (StreamConnection) Connector.open("socket://" + address);
                input = socket.openDataInputStream();
                output = socket.openOutputStream();
            } catch (Exception e) {
                disconnect();
                throw new ProtocolException(120, 0);
            }
            new Reader(socket, input).start();
        }

        public synchronized void send(Packet packet) throws ProtocolException {
            if (socket == null) {
                throw new ProtocolException(121, 0);
            }
            try {
                output.write(packet.toBytes());
                output.flush();
            } catch (IOException e) {
                throw new ProtocolException(121, 1);
            }
        }

        public synchronized void disconnect() {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // closed already
            }
            socket = null;
            input = null;
            output = null;
        }
    }

    /** Reads one socket's frames until it closes */
    private static final class Reader extends Thread {
        private final StreamConnection socket;
        private final DataInputStream input;

        Reader(StreamConnection socket, DataInputStream input) {
            this.socket = socket;
            this.input = input;
        }

        public void run() {
            try {
                while (true) {
                    byte[] header = new byte[6];
                    input.readFully(header);
                    if (header[0] != 42) {
                        throw new IOException();
                    }
                    byte[] frame = new byte[6 + ByteUtil.readShort(header, 4)];
                    System.arraycopy(header, 0, frame, 0, 6);
                    input.readFully(frame, 6, frame.length - 6);
                    dispatch(socket, frame);
                }
            } catch (IOException e) {
                dropped(socket);
            }
        }
    }

    /** @return true while a socket is open */
    public static boolean isConnected() {
        return connection.socket != null;
    }

    /** @return true while logged in */
    public static boolean isOpen() {
        return open && isConnected();
    }

    /** Called by the login when it is done */
    public static void finishLogin() {
        open = true;
        lastHello = System.currentTimeMillis();
    }

    /** Connects the session on a thread of its own and hands it the packets that arrive */
    public static void start(final BaseSession session) {
        new Thread() {
            public void run() {
                synchronized (sessions) {
                    sessions.addElement(session);
                    try {
                        session.connect();
                    } catch (ProtocolException e) {
                        sessions.removeElement(session);
                        ProtocolException.report(e);
                    }
                    if (!ticking) {
                        ticking = true;
                        new Thread() {
                            public void run() {
                                tick();
                            }
                        }.start();
                    }
                }
                changed();
            }
        }.start();
    }

    private static void changed() {
        Runnable listener = observer;
        if (listener != null) {
            listener.run();
        }
    }

    private static void dispatch(StreamConnection socket, byte[] frame) {
        synchronized (sessions) {
            if (socket != connection.socket) {
                return;
            }
            try {
                Packet packet = Packet.parse(frame, 0, frame.length);
                if (packet instanceof Command) {
                    presence((Command) packet);
                }
                for (int i = 0; packet != null && i < sessions.size(); i++) {
                    try {
                        ((BaseSession) sessions.elementAt(i)).handleMessage(packet);
                    } catch (ProtocolException e) {
                        ProtocolException.report(e);
                    }
                }
            } catch (ProtocolException e) {
                ProtocolException.report(e);
            }
            prune();
        }
        changed();
    }

    /** Drops the sessions that are complete, expired or disconnected */
    private static void prune() {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            BaseSession session = (BaseSession) sessions.elementAt(i);
            if (session.isComplete() || session.isExpired() || !session.isConnected()) {
                sessions.removeElementAt(i);
            }
        }
    }

    /** The socket closed: contacts go offline, sessions end, and the retryable ones start again */
    private static void dropped(StreamConnection socket) {
        synchronized (sessions) {
            if (socket != connection.socket) {
                return;
            }
            connection.disconnect();
            if (open || !sessions.isEmpty()) {
                ProtocolException.report(new ProtocolException(121, 2));
            }
            open = false;
            offline();
            for (int i = 0; i < sessions.size(); i++) {
                BaseSession session = (BaseSession) sessions.elementAt(i);
                if (!session.isComplete() && !session.isExpired() && session.isRetryable()) {
                    start(session);
                }
            }
            sessions.removeAllElements();
        }
        changed();
    }

    /** 3/11 (online, with its status in TLV 6) and 3/12 (offline) set a contact's status */
    private static void presence(Command command) throws ProtocolException {
        if (command.group != 3 || (command.type != 11 && command.type != 12)) {
            return;
        }
        byte[] data = command.getData();
        int index = data.length > 0 ? 1 + ByteUtil.readUnsignedByte(data, 0) : 1;
        if (data.length < index) {
            throw new ProtocolException(134, 2);
        }
        String uin = ByteUtil.decodeText(data, 1, index - 1);
        long status = -1;
        if (command.type == 11) {
            status = 0;
            if (data.length < index + 4) {
                throw new ProtocolException(134, 3);
            }
            int count = ByteUtil.readShort(data, index + 2);
            index += 4;
            for (int i = 0; i < count; i++) {
                byte[] tlv = ByteUtil.readBlock(data, index);
                if (tlv == null) {
                    throw new ProtocolException(134, 4);
                }
                if (ByteUtil.readShort(data, index) == 6 && tlv.length == 4) {
                    status = ByteUtil.readInt(tlv, 0) & 0xffff;
                }
                index += 4 + tlv.length;
            }
        }
        Contact[] contacts = Storage.getContacts();
        for (int i = 0; i < contacts.length; i++) {
            if (uin.equals(contacts[i].getAttribute(0))) {
                contacts[i].status = status;
            }
        }
    }

    /** The connection is lost: every contact is offline until presence tells otherwise */
    private static void offline() {
        Contact[] contacts = Storage.getContacts();
        for (int i = 0; i < contacts.length; i++) {
            contacts[i].status = -1;
        }
    }

    /** Drops expired sessions and sends the keep-alive, once a second while there is work */
    private static void tick() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // tick early
            }
            int count;
            boolean more;
            synchronized (sessions) {
                count = sessions.size();
                prune();
                if (isOpen() && System.currentTimeMillis() - lastHello >= keepAliveInterval) {
                    lastHello = System.currentTimeMillis();
                    try {
                        connection.send(new HelloMessage());
                    } catch (ProtocolException e) {
                        ProtocolException.report(e);
                    }
                }
                count -= sessions.size();
                more = ticking = !sessions.isEmpty() || isOpen();
            }
            if (count != 0) {
                changed();
            }
            if (!more) {
                return;
            }
        }
    }
}
