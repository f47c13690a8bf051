/*
 * Runs a login handshake as a state machine kept in state. connect() opens the first connection,
 * and each incoming packet then goes to handleMessage(). That method acts only on the packet the
 * current state expects, sends the replies and moves state from 1 up to 10, reconnecting once to
 * the address given in a successful login reply. The saw* flags collect replies that may arrive in
 * any order before the next batch goes out, and the stored item list and offline records are
 * loaded into Storage. isExpired() fails the session once lastActivity plus timeout has passed
 * while no packet is being handled, and getProgress() turns the state into a percentage.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class LoginSession extends BaseSession {
    
    /**
     * Milliseconds of inactivity allowed before isExpired() fails the session and before retries
     * stop; connect() replaces the 20000 default with 20000 per configured attempt.
     */
    public int timeout = 20000;
    private String user;
    private String password;
    private String host;
    private String port;
    /**
     * -1 means failed, 0 not yet connected, and 1 to 10 are the handshake steps handled in
     * handleMessage(); 10 means complete.
     */
    private int state;
    /**
     * Reset after connect and after every handled packet, successful or not; the retry loops and
     * isExpired() measure their deadline from it.
     */
    private Date lastActivity = new Date();
    /**
     * True only while handleMessage() runs, so isExpired() never fails a session in the middle of
     * handling a packet.
     */
    private boolean busy;
    
    /**
     * Taken from a successful login reply in state 2 and sent back in the AuthRequest of state 3
     * after reconnecting.
     */
    private byte[] sessionKey;
    
    /**
     * Set in state 5 by group 1 type 24 and group 1 type 19 commands; both must be seen before the
     * group 1 type 6 request goes out.
     */
    private boolean sawReady;
    private boolean sawSettings;
    /**
     * Set in state 7, one for each of the groups 2, 3, 4, 9 and 19 that the end of state 6 sent
     * requests to; all five are needed before state 8.
     */
    private boolean sawContacts;
    private boolean sawGroups;
    private boolean sawItems;
    private boolean sawFeatures;
    private boolean sawStorage;
    /**
     * Set in state 8 by a group 19 type 15 command or by a stored list whose flags are not 1; once
     * set, the closing requests of state 8 are sent.
     */
    private boolean needsSync;
    
    /**
     * Sent unchanged as the payload of the group 1 type 23 command in state 4.
     */
    public static final byte[] helloPayload = {0x00, 0x01, 0x00, 0x04, 0x00, 0x13, 0x00,
                                               0x04, 0x00, 0x02, 0x00, 0x01, 0x00, 0x03,
                                               0x00, 0x01, 0x00, 0x15, 0x00, 0x01, 0x00,
                                               0x04, 0x00, 0x01, 0x00, 0x06, 0x00, 0x01,
                                               0x00, 0x09, 0x00, 0x01, 0x00, 0x0A, 0x00,
                                               0x01, 0x00, 0x0B, 0x00, 0x01};
    
    /**
     * Payload of the group 1 type 8 command sent when state 6 receives group 1 type 7.
     */
    public static final byte[] ackPayload = {0x00, 0x01, 0x00, 0x02, 0x00, 0x03, 0x00,
                                             0x04, 0x00, 0x05};
    
    /**
     * Payload of the second group 2 command (type 4) in the state 6 batch.
     */
    public static final byte[] loginPayload = {0x00, 0x05, 0x00, 0x30, 0x09, 0x46, 0x13,
                                               0x49, 0x4C, 0x7F, 0x11, (byte) 0xD1, (byte) 0x82, 0x22,
                                               0x44, 0x45, 0x53, 0x54, 0x00, 0x00, 0x09,
                                               0x46, 0x13, 0x44, 0x4C, 0x7F, 0x11, (byte) 0xD1,
                                               (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00,
                                               0x00, 0x09, 0x46, 0x13, 0x4E, 0x4C, 0x7F,
                                               0x11, (byte) 0xD1, (byte) 0x82, 0x22, 0x44, 0x45, 0x53,
                                               0x54, 0x00, 0x00};
    
    /**
     * Payload of the group 4 type 2 command sent when state 7 has seen all five replies.
     */
    public static final byte[] sessionPayload = {0x00, 0x00, 0x00, 0x00, 0x00, 0x03,
                                                 0x1F, 0x40, 0x03, (byte) 0xE7, 0x03, (byte) 0xE7,
                                                 0x00, 0x00, 0x00, 0x00};
    
    /**
     * Payload of the group 1 type 30 command in state 8; bytes 4 to 7 of this shared array are
     * overwritten in place with 0x10000000 plus the mapped version each time before it is sent.
     */
    public static final byte[] settingsPayload = {0x00, 0x06, 0x00, 0x04, 0x10, 0x00,
                                                  0x00, 0x00, 0x00, 0x08, 0x00, 0x02,
                                                  0x00, 0x00, 0x00, 0x0C, 0x00, 0x25,
                                                  (byte) 0xC0, (byte) 0xA8, 0x00, 0x01,
                                                  0x00, 0x00, (byte) 0xAB, (byte) 0xCD,
                                                  0x01, 0x00, 0x08, 0x00, 0x00, 0x00,
                                                  0x00, 0x00, 0x00, 0x00, 0x50, 0x00,
                                                  0x00, 0x00, 0x03, (byte) 0xFF,
                                                  (byte) 0xFF, (byte) 0xFF, (byte) 0xFE,
                                                  0x00, 0x01, 0x00, 0x00, (byte) 0xFF,
                                                  (byte) 0xFF, (byte) 0xFF, (byte) 0xFE,
                                                  0x00, 0x00};
    
    /**
     * Payload of the group 1 type 2 command sent near the end of state 8.
     */
    public static final byte[] finishPayload = {0x00, 0x01, 0x00, 0x03, 0x01, 0x10, 0x04,
                                                0x7B, 0x00, 0x13, 0x00, 0x02, 0x01, 0x10,
                                                0x04, 0x7B, 0x00, 0x02, 0x00, 0x01, 0x01,
                                                0x01, 0x04, 0x7B, 0x00, 0x03, 0x00, 0x01,
                                                0x01, 0x10, 0x04, 0x7B, 0x00, 0x15, 0x00,
                                                0x01, 0x01, 0x10, 0x04, 0x7B, 0x00, 0x04,
                                                0x00, 0x01, 0x01, 0x10, 0x04, 0x7B, 0x00,
                                                0x06, 0x00, 0x01, 0x01, 0x10, 0x04, 0x7B,
                                                0x00, 0x09, 0x00, 0x01, 0x01, 0x10, 0x04,
                                                0x7B, 0x00, 0x0A, 0x00, 0x01, 0x01, 0x10,
                                                0x04, 0x7B, 0x00, 0x0B, 0x00, 0x01, 0x01,
                                                0x10, 0x04, 0x7B};
    
    /**
     * Copies all four strings; a null argument throws NullPointerException here, so the later
     * length checks never see null. The port stays text and is joined to the host as host:port in
     * connect().
     */
    public LoginSession(String user, String password, String host, String port) {
        this.user = new String(user);
        this.password = new String(password);
        this.host = new String(host);
        this.port = new String(port);
    }
    
    public final boolean isConnected() {
        return Network.isConnected();
    }
    
    public final boolean isRetryable() {
        return true;
    }
    
    /**
     * Must run before handleMessage(): on success it leaves state at 1, where the handshake
     * starts, and it sets state to -1 before rethrowing any failure.
     */
    public final void connect() throws ProtocolException {
        int connectionAttempts;
        try {
            // Settings value 10 is the number of connection attempts; zero, negative or
            // non-numeric text falls back to one attempt.
            connectionAttempts = Integer.parseInt(Settings.getValue(10));
            if (connectionAttempts <= 0) connectionAttempts = 1;
        } catch (NumberFormatException e) {
            connectionAttempts = 1;
        }
        // The deadline grows with the attempts: 3 attempts give 60000 ms.
        timeout = (20000 * connectionAttempts);
        // Empty credentials are rejected before any network use, with state -1 so isExpired()
        // reports the session as finished.
        if (user.length() == 0 || password.length() == 0) {
            state = -1;
            throw new ProtocolException(117, 0);
        }
        for (int i = 0; i < connectionAttempts; i++) {
            try {
                Network.connection.connect(host + ":" + port);
                break;
            } catch (ProtocolException e) {
                // A failed attempt is retried only if attempts remain and lastActivity plus
                // timeout has not passed; before the retry the connection is dropped and the loop
                // waits 2000 ms. Example: with 3 attempts, a failure on the third (i = 2) always
                // rethrows, since 2 < 2 is false.
                if (i < connectionAttempts - 1 &&
                    (lastActivity.getTime() + timeout) >= System.currentTimeMillis()) {
                    if ((lastActivity.getTime() + timeout) > System.currentTimeMillis()) {
                        Network.connection.disconnect();
                        try {Thread.sleep(2000);} catch (InterruptedException ex) {}
                    }
                } else {
                    state = -1;
                    throw e;
                }
            }
        }
        // Step 1 waits for the server's type 1 AuthRequest, and the inactivity clock restarts
        // here.
        state = 1;
        lastActivity = new Date();
    }
    
    /**
     * Handles one incoming packet against the current state and returns true if it was a packet
     * that state acts on; other packets return false and leave the state alone. Any
     * ProtocolException is rethrown after clearing busy, and it moves state to -1 only when its
     * fatal flag is set. The attempt count is reread on each call for the reconnect in state 2,
     * while timeout keeps the value connect() gave it.
     */
    public final boolean handleMessage(Packet packet) throws ProtocolException {
        int connectionAttempts;
        try {
            connectionAttempts = Integer.parseInt(Settings.getValue(10));
            if (connectionAttempts <= 0) connectionAttempts = 1;
        } catch (NumberFormatException e) {
            connectionAttempts = 1;
        }
        // Keeps isExpired() from timing out the session while this call sends and reconnects.
        busy = true;
        boolean result = false;
        try {
            if (state == 1) {
                // Answers the server's type 1 AuthRequest with the credentials, passing the
                // lowercased locale for both locale arguments.
                if (packet instanceof AuthRequest && ((AuthRequest) packet).getType() == 1) {
                    AuthRequest request = new AuthRequest(user, password,
                                                          StringUtil.getLocale().toLowerCase(),
                                                          StringUtil.getLocale().toLowerCase());
                    Network.connection.send(request);
                    state = 2;
                    result = true;
                }
            } else if (state == 2) {
                // A status 1 reply carries the session key and the address to reconnect to; status
                // 2 is a refusal; any other status returns false and stays in state 2.
                if (packet instanceof LoginReply) {
                    LoginReply reply = (LoginReply) packet;
                    if (reply.getStatus() == 1) {
                        sessionKey = reply.getSessionKey();
                        // The close LoginReply is sent and the connection dropped only when the
                        // connection is not a Network.Plain.
                        if (!(Network.connection instanceof Network.Plain)) {
                            LoginReply close = new LoginReply();
                            Network.connection.send(close);
                        }
                        if (!(Network.connection instanceof Network.Plain)) {
                            Network.connection.disconnect();
                        }
                        // Flag 139 adds a 2000 ms pause before the reconnect.
                        if (Settings.isFlagSet(139)) {
                            try {Thread.sleep(2000);} catch (InterruptedException ex) {}
                        }
                        // Uses the same retry rule and timeout as connect(), against the address
                        // from the reply; the last failure sets state -1 and rethrows.
                        for (int i = 0; i < connectionAttempts; i++) {
                            try {
                                Network.connection.connect(reply.getAddress());
                                break;
                            } catch (ProtocolException e) {
                                if (i < connectionAttempts - 1 &&
                                    (lastActivity.getTime() + timeout) >= System.currentTimeMillis()) {
                                    if ((lastActivity.getTime() + timeout) > System.currentTimeMillis()) {
                                        Network.connection.disconnect();
                                        try {Thread.sleep(2000);} catch (InterruptedException ex) {}
                                    }
                                } else {
                                    busy = false;
                                    state = -1;
                                    throw e;
                                }
                            }
                        }
                        state = 3;
                        result = true;
                    } else if (reply.getStatus() == 2) {
                        // Each refusal reason maps to a ProtocolException code: 1 to 110, 4 or 5
                        // to 111, 7 or 8 to 112, 21 or 22 to 113, 24 to 114, and any other to 100.
                        // Whether the session then fails depends on the exception's fatal flag in
                        // the catch below.
                        if (reply.getReason() == 1) {
                            throw new ProtocolException(110, 1);
                        } else if (reply.getReason() == 4 || reply.getReason() == 5) {
                            throw new ProtocolException(111, 0);
                        } else if (reply.getReason() == 7 || reply.getReason() == 8) {
                            throw new ProtocolException(112, 0);
                        } else if (reply.getReason() == 21 || reply.getReason() == 22) {
                            throw new ProtocolException(113, 0);
                        } else if (reply.getReason() == 24) {
                            throw new ProtocolException(114, 0);
                        } else {
                            throw new ProtocolException(100, 1);
                        }
                    }
                }
            } else if (state == 3) {
                // After reconnecting, the type 1 AuthRequest is answered with the session key
                // instead of the user and password.
                if (packet instanceof AuthRequest && ((AuthRequest) packet).getType() == 1) {
                    AuthRequest request = new AuthRequest(sessionKey);
                    Network.connection.send(request);
                    state = 4;
                    result = true;
                }
            } else if (state == 4) {
                if (packet instanceof Command) {
                    Command received = (Command) packet;
                    // Group 1 type 3 triggers the group 1 type 23 command carrying helloPayload.
                    if (received.group == 1 && received.type == 3) {
                        Command command = new Command(1, 23, 23, new byte[0], helloPayload);
                        Network.connection.send(command);
                        state = 5;
                        result = true;
                    }
                }
            } else if (state == 5) {
                if (packet instanceof Command) {
                    Command received = (Command) packet;
                    // The two replies may arrive in either order and in separate calls; the flags
                    // keep what was seen.
                    if (received.group == 1 && received.type == 24) {
                        sawReady = true;
                        result = true;
                    }
                    if (received.group == 1 && received.type == 19) {
                        sawSettings = true;
                        result = true;
                    }
                    // Sent on whichever call completes the pair, which also moves the session to
                    // state 6.
                    if (sawReady && sawSettings) {
                        Command command = new Command(1, 6, 0, new byte[0], new byte[0]);
                        Network.connection.send(command);
                        state = 6;
                    }
                }
            } else if (state == 6) {
                if (packet instanceof Command) {
                    Command received = (Command) packet;
                    // Group 1 type 7 is acknowledged with ackPayload. Requests then go out in one
                    // batch to group 2 (twice, the second with loginPayload) and to groups 3, 4, 9
                    // and 19, and state 7 then waits for one command from each of those groups.
                    if (received.group == 1 && received.type == 7) {
                        Command command = new Command(1, 8, 0, new byte[0], ackPayload);
                        Network.connection.send(command);

                        command = new Command(2, 2, 0, new byte[0], new byte[0]);
                        Network.connection.send(command);
                        command = new Command(2, 4, 0, new byte[0], loginPayload);
                        Network.connection.send(command);

                        command = new Command(3, 2, 0, new byte[0], new byte[0]);
                        Network.connection.send(command);

                        command = new Command(4, 4, 0, new byte[0], new byte[0]);
                        Network.connection.send(command);

                        command = new Command(9, 2, 0, new byte[0], new byte[0]);
                        Network.connection.send(command);

                        command = new Command(19, 2, 0, new byte[0], new byte[0]);
                        Network.connection.send(command);
                        state = 7;
                        result = true;
                    }
                }
            } else if (state == 7) {
                if (packet instanceof Command) {
                    Command received = (Command) packet;
                    if (received.group == 2 && received.type == 3) {
                        sawContacts = true;
                        result = true;
                    }
                    if (received.group == 3 && received.type == 3) {
                        sawGroups = true;
                        result = true;
                    }
                    if (received.group == 4 && received.type == 5) {
                        sawItems = true;
                        result = true;
                    }
                    if (received.group == 9 && received.type == 3) {
                        sawFeatures = true;
                        result = true;
                    }
                    if (received.group == 19 && received.type == 3) {
                        sawStorage = true;
                        result = true;
                    }
                    // Once all five have been seen, sessionPayload is sent, followed by one group
                    // 19 request chosen by what Storage holds.
                    if (sawContacts && sawGroups && sawItems && sawFeatures && sawStorage) {
                        Command command = new Command(4, 2, 0, new byte[0], sessionPayload);
                        Network.connection.send(command);

                        long listTime = Storage.getListTime();
                        int listCount = Storage.getListCount();
                        // Type 5 is sent with the stored list time (4 bytes) and item count (2
                        // bytes) only when at least one of them is not -1 and Storage is not
                        // empty; otherwise the empty type 4 request goes out. Example: time -1,
                        // count 12 and 12 stored items give the 6-byte type 5 data.
                        if ((listTime != -1 || listCount != -1) && Storage.getCount() != 0) {
                            byte[] syncData = new byte[6];
                            ByteUtil.writeInt(syncData, 0, listTime);
                            ByteUtil.writeShort(syncData, 4, listCount);
                            command = new Command(19, 5, 0, new byte[0], syncData);
                            Network.connection.send(command);
                        } else {
                            command = new Command(19, 4, 0, new byte[0], new byte[0]);
                            Network.connection.send(command);
                        }
                        state = 8;
                    }
                }
            } else if (state == 8) {
                if (packet instanceof Command) {
                    Command received = (Command) packet;
                    // Group 19 type 15 only marks that the closing requests are needed; group 19
                    // type 6 carries the stored list, which is parsed below and loaded into
                    // Storage.
                    if (received.group == 19 && received.type == 15) {
                        needsSync = true;
                        result = true;
                    } else if (received.group == 19 && received.type == 6) {
                        // List flags other than 1 also call for the closing requests.
                        if (received.flags != 1) {
                            needsSync = true;
                        }
                        // Stored list: one leading byte, item count, then per item
                        // name, ids, type and a block of TLV data, followed by the list's time
                        Vector itemVector = new Vector();
                        byte[] data = received.getData();
                        int index = 0;
                        // At least the leading byte and the two-byte count must be present.
                        if (data.length < 3) {
                            throw new ProtocolException(115, 0);
                        }
                        // The leading byte is skipped unread.
                        index++;
                        int count = ByteUtil.readShort(data, index);
                        index += 2;
                        for (int i = 0; i < count; i++) {
                            if (data.length < index + 2) {
                                throw new ProtocolException(115, 1);
                            }
                            int nameLength = ByteUtil.readShort(data, index);
                            index += 2;
                            // The name bytes plus four two-byte fields (group id, item id, type,
                            // data length) must fit. Example: index 5 and nameLength 3 need at
                            // least 16 bytes.
                            if (data.length < index + nameLength + 2 + 2 + 2 + 2) {
                                throw new ProtocolException(115, 2);
                            }
                            String name = ByteUtil.decodeString(data, index, nameLength, true);
                            index += nameLength;
                            int groupId = ByteUtil.readShort(data, index);
                            int itemId = ByteUtil.readShort(data, index + 2);
                            int itemType = ByteUtil.readShort(data, index + 4);
                            index += 6;
                            int dataLength = ByteUtil.readShort(data, index);
                            index += 2;
                            if (data.length < index + dataLength) {
                                throw new ProtocolException(115, 3);
                            }
                            // Type 0 items are contacts: the name is the default nick, block
                            // 0x0131 replaces it, and block 0x0066 marks the contact as awaiting.
                            if (itemType == 0) {
                                String nick = new String(name);
                                boolean awaiting = false;
                                int remaining = dataLength;
                                while (remaining > 0) {
                                    byte[] tlv = ByteUtil.readBlock(data, index);
                                    if (tlv == null) {
                                        throw new ProtocolException(115, 4);
                                    } else {
                                        int tlvType = ByteUtil.readShort(data, index);
                                        if (tlvType == 0x0131) {
                                            nick = ByteUtil.decodeString(tlv, true);
                                        } else if (tlvType == 0x0066) {
                                            awaiting = true;
                                        }
                                    }
                                    // Each block counts as a 4-byte header plus the bytes
                                    // readBlock returned, and its type is read from the header's
                                    // first two bytes. remaining must land on exactly 0, so blocks
                                    // that overrun dataLength throw. Example: dataLength 10 with
                                    // blocks of 2 and 4 bytes goes 10, 4, then -4 and fails.
                                    remaining -= 4;
                                    remaining -= tlv.length;
                                    index += 4;
                                    index += tlv.length;
                                }
                                if (remaining != 0) {
                                    throw new ProtocolException(115, 5);
                                }
                                itemVector.addElement(new Contact(itemId, groupId, name, nick, awaiting, true));
                            } else if (itemType == 1) {
                                // Type 1 items are groups; their data is skipped, and group id 0
                                // is not added.
                                index += dataLength;
                                if (groupId != 0) {
                                    itemVector.addElement(new GroupEntry(groupId, name));
                                }
                            } else if (itemType == 4) {
                                // Type 4 items are only scanned for block 0x00ca, which stores the
                                // item id as settings value 85; that value becomes the category
                                // used by the closing requests.
                                int remaining = dataLength;
                                while (remaining > 0) {
                                    byte[] tlv = ByteUtil.readBlock(data, index);
                                    if (tlv == null) {
                                        throw new ProtocolException(115, 110);
                                    } else {
                                        int tlvType = ByteUtil.readShort(data, index);
                                        if (tlvType == 0x00ca) {
                                            Settings.setValue(85, itemId);
                                        }
                                    }
                                    remaining -= 4;
                                    remaining -= tlv.length;
                                    index += 4;
                                    index += tlv.length;
                                }
                                if (remaining != 0) {
                                    throw new ProtocolException(115, 111);
                                }
                            } else {
                                // Any other item type is skipped by its data length.
                                index += dataLength;
                            }
                        }
                        // After the last item, exactly four bytes must remain for the list time.
                        // Example: an empty list is 1 + 2 + 4 = 7 bytes.
                        if (data.length != index + 4) {
                            throw new ProtocolException(115, 6);
                        }
                        long listTime = ByteUtil.readInt(data, index);
                        Item[] items = new Item[itemVector.size()];
                        itemVector.copyInto(items);
                        // The list's flags, time and declared count go to Storage with the parsed
                        // items. There can be fewer items than count, because groups with id 0,
                        // type 4 items and other types add none.
                        Storage.load(received.flags, listTime, count, items);
                        result = true;
                    }
                    // Reached for either packet type once needsSync is set, including a type 6
                    // list with flags 1 when a type 15 came first.
                    if (needsSync) {
                        Command command = new Command(19, 7, 0, new byte[0], new byte[0]);
                        Network.connection.send(command);

                        // The stored value 192 is mapped through mapAccessFlag; a mapped value of
                        // 256 decides both the message type and where the category command goes.
                        long storedVersion = Settings.getLong(192);
                        long version = ByteUtil.mapAccessFlag(storedVersion);
                        int category = Settings.getInt(85);
                        byte[] categoryData = new byte[15];
                        // The category command is sent only for a nonzero category (settings value
                        // 85). Its last byte is 4 unless the mapped version is 256; then it is 2
                        // if the stored value is 512 and 3 otherwise.
                        if (category != 0) {
                            int messageType = 4;
                            if (version == 256) {
                                if (storedVersion == 512) {
                                    messageType = 2;
                                } else {
                                    messageType = 3;
                                }
                            }
                            ByteUtil.writeShort(categoryData, 0, 0);
                            ByteUtil.writeShort(categoryData, 2, 0);
                            ByteUtil.writeShort(categoryData, 4, category);
                            ByteUtil.writeShort(categoryData, 6, 4);
                            ByteUtil.writeShort(categoryData, 8, 5);
                            ByteUtil.writeShort(categoryData, 10, 0x00ca);
                            ByteUtil.writeShort(categoryData, 12, 1);
                            ByteUtil.writeByte(categoryData, 14, messageType);
                            // With mapped version 256 the category command goes before the
                            // settings command, otherwise after it.
                            if (version == 256) {
                                command = new Command(19, 9, 9, new byte[0], categoryData);
                                Network.connection.send(command);
                            }
                        }
                        ByteUtil.writeInt(settingsPayload, 4, 0x10000000 + version);
                        command = new Command(1, 30, 0, new byte[0], settingsPayload);
                        Network.connection.send(command);

                        if (category != 0 && version != 256) {
                            command = new Command(19, 9, 9, new byte[0], categoryData);
                            Network.connection.send(command);
                        }
                        command = new Command(1, 2, 0, new byte[0], finishPayload);
                        Network.connection.send(command);

                        // After the finish command, a meta request with 60 for this user is sent,
                        // and state 9 waits for responses 65 and 66.
                        MetaRequest request = new MetaRequest(0, user, 60, new byte[0], new byte[0]);
                        Network.connection.send(request);
                        state = 9;
                    }
                }
            } else if (state == 9) {
                // Response 65 carries one stored record and may repeat; response 66 ends the
                // handshake.
                if (packet instanceof Response) {
                    Response response = (Response) packet;
                    if (response.code == 65) {
                        byte[] data = response.getData();
                        // A 14-byte header is required: sender number (4 bytes), year (2), month,
                        // day, hour and minute (1 each), type (2) and text length (2).
                        if (data.length < 14) {
                            throw new ProtocolException(116, 0);
                        }
                        long senderUin = ByteUtil.readInt(data, 0, false);
                        // Records from sender 1003 are skipped but still count as handled.
                        if (senderUin != 1003) {
                            String sender = String.valueOf(senderUin);
                            int year = ByteUtil.readShort(data, 4, false);
                            int month = ByteUtil.readUnsignedByte(data, 6);
                            int day = ByteUtil.readUnsignedByte(data, 7);
                            int hour = ByteUtil.readUnsignedByte(data, 8);
                            int minute = ByteUtil.readUnsignedByte(data, 9);
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, year);
                            // Months 1 to 12 map to Calendar constants; any other value leaves the
                            // month of the current date from Calendar.getInstance().
                            switch (month) {
                                case 1:
                                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                                    break;
                                case 2:
                                    cal.set(Calendar.MONTH, Calendar.FEBRUARY);
                                    break;
                                case 3:
                                    cal.set(Calendar.MONTH, Calendar.MARCH);
                                    break;
                                case 4:
                                    cal.set(Calendar.MONTH, Calendar.APRIL);
                                    break;
                                case 5:
                                    cal.set(Calendar.MONTH, Calendar.MAY);
                                    break;
                                case 6:
                                    cal.set(Calendar.MONTH, Calendar.JUNE);
                                    break;
                                case 7:
                                    cal.set(Calendar.MONTH, Calendar.JULY);
                                    break;
                                case 8:
                                    cal.set(Calendar.MONTH, Calendar.AUGUST);
                                    break;
                                case 9:
                                    cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                                    break;
                                case 10:
                                    cal.set(Calendar.MONTH, Calendar.OCTOBER);
                                    break;
                                case 11:
                                    cal.set(Calendar.MONTH, Calendar.NOVEMBER);
                                    break;
                                case 12:
                                    cal.set(Calendar.MONTH, Calendar.DECEMBER);
                                    break;
                            }
                            cal.set(Calendar.DATE, day);
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            cal.set(Calendar.SECOND, 0);
                            Date date = cal.getTime();
                            // Subtract one hour when the default time zone uses daylight saving
                            date.setTime(date.getTime() - (TimeZone.getDefault().useDaylightTime() ? 3600000 : 0));
                            int type = ByteUtil.readShort(data, 10, false);
                            int length = ByteUtil.readShort(data, 12, false);
                            // The text must fill the rest exactly. Example: length 5 needs 19
                            // bytes.
                            if (data.length != 14 + length) {
                                throw new ProtocolException(116, 1);
                            }
                            // The result of isValidUtf8 on the text bytes is passed as
                            // decodeString's flag.
                            String message = ByteUtil.stripCarriageReturns(ByteUtil.decodeString(data, 14, length,
                                                                                    ByteUtil.isValidUtf8(data, 14, length)));
                            Record record;
                            // Type 1 is stored as a text record and type 4 as a file record; other
                            // types are dropped.
                            if (type == 1) {
                                record = new TextRecord(sender, user, date, message, true);
                                Storage.add(record);
                            } else if (type == 4) {
                                // The first (char) 0xFE splits file and description. Example:
                                // "a.txt", then (char) 0xFE, then "notes" gives file a.txt and
                                // description notes. Without it, the whole text is the file and
                                // the description is empty.
                                int separator = message.indexOf((char) 0xFE);
                                String file;
                                String desc;
                                if (separator != -1) {
                                    file = message.substring(0, separator);
                                    desc = message.substring(separator + 1);
                                } else {
                                    file = message;
                                    desc = "";
                                }
                                record = new FileRecord(sender, user, date, desc, file);
                                Storage.add(record);
                            }
                        }
                        result = true;
                    } else if (response.code == 66) {
                        // Sends a meta request with 62, sets state 10 and lets Network finish the
                        // login; isComplete() is true from here on.
                        MetaRequest request = new MetaRequest(0, user, 62, new byte[0], new byte[0]);
                        Network.connection.send(request);
                        state = 10;
                        Network.finishLogin();
                        result = true;
                    }
                }
            }
            // Any packet, handled or ignored, resets the inactivity clock.
            lastActivity = new Date();
            busy = false;
            return result;
        } catch (ProtocolException e) {
            lastActivity = new Date();
            busy = false;
            if (e.fatal) {
                state = -1;
            }
            throw e;
        }
    }
    
    /**
     * True only after response 66 in state 9.
     */
    public final boolean isComplete() {
        if (state == 10) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Times the session out at most once. When the session has not failed, is not busy and is past
     * lastActivity plus timeout, it reports exception 118 and sets state -1; after that, every
     * call returns true without reporting again.
     */
    public final boolean isExpired() {
        if (state != -1 && !busy &&
            ((lastActivity.getTime() + timeout) < System.currentTimeMillis())) {
            ProtocolException.report(new ProtocolException(118, 0));
            state = -1;
        }
        if (state == -1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Each step from 1 to 10 maps to ten times its number, from 10 to 100; failed (-1) and
     * unstarted (0) give 0.
     */
    public final int getProgress() {
        switch (state) {
            case 1:
                return 10;
            case 2:
                return 20;
            case 3:
                return 30;
            case 4:
                return 40;
            case 5:
                return 50;
            case 6:
                return 60;
            case 7:
                return 70;
            case 8:
                return 80;
            case 9:
                return 90;
            case 10:
                return 100;
            default:
                return 0;
        }
    }
    
}
