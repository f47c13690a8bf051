package unnamed;

/**
 * A contact of the stored list. Its values are read by key: getMask(64) the item id,
 * getLong(192) the status (-1 offline), getFlag(131) awaiting authorisation, getAttribute(0)
 * the UIN.
 */
public final class Contact implements Item {
    public final int groupId;
    /** The status that presence gives, -1 while offline */
    public long status = -1;
    public BlockedFile blockedFile;
    private final int itemId;
    private final String uin;
    private final String nick;
    private final boolean awaiting;

    /** stored: the contact is an item of the server's list (all that the list loads are) */
    public Contact(int itemId, int groupId, String uin, String nick, boolean awaiting, boolean stored) {
        this.itemId = itemId;
        this.groupId = groupId;
        this.uin = new String(uin);
        this.nick = new String(nick);
        this.awaiting = awaiting;
    }

    public final int getMask(int key) {
        return key == 64 ? itemId : 0;
    }

    public final long getLong(int key) {
        return key == 192 ? status : 0;
    }

    public final boolean getFlag(int key) {
        return key == 131 && awaiting;
    }

    public final String getAttribute(int key) {
        return key == 0 ? uin : null;
    }

    public final String getDisplayName() {
        return nick;
    }

    public final String getLabel() {
        return nick;
    }

    /** @return icon 0 online, 1 offline, 2 awaiting authorisation */
    public final int getKind() {
        if (status != -1) {
            return 0;
        }
        return awaiting ? 2 : 1;
    }
}
