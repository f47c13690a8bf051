package unnamed;

import java.util.Vector;

/**
 * The contact list that the server stores (groups and contacts), with its time and item
 * count, and the records received (offline messages, file notices); all in memory.
 */
public final class Storage {
    private static final Vector items = new Vector();
    private static final Vector records = new Vector();
    private static long listTime = -1;
    private static int listCount = -1;
    private static boolean more;

    /**
     * Takes one reply of the list: a reply flagged 1 is followed by more, which add to it;
     * any other reply starts the list anew.
     */
    public static synchronized void load(int value, long time, int count, Item[] list) {
        if (!more) {
            items.removeAllElements();
            listCount = 0;
        }
        for (int i = 0; i < list.length; i++) {
            items.addElement(list[i]);
        }
        listCount += count;
        listTime = time;
        more = value == 1;
    }

    /** @return the list's time, or -1 when none was loaded */
    public static synchronized long getListTime() {
        return listTime;
    }

    /** @return the list's item count as the server gave it, or -1 when none was loaded */
    public static synchronized int getListCount() {
        return listCount;
    }

    /** @return how many groups and contacts are held */
    public static synchronized int getCount() {
        return items.size();
    }

    public static synchronized GroupEntry[] getGroupEntries() {
        Vector found = select(true);
        GroupEntry[] entries = new GroupEntry[found.size()];
        found.copyInto(entries);
        return entries;
    }

    public static synchronized Contact[] getContacts() {
        Vector found = select(false);
        Contact[] contacts = new Contact[found.size()];
        found.copyInto(contacts);
        return contacts;
    }

    private static Vector select(boolean groups) {
        Vector found = new Vector();
        for (int i = 0; i < items.size(); i++) {
            if ((items.elementAt(i) instanceof GroupEntry) == groups) {
                found.addElement(items.elementAt(i));
            }
        }
        return found;
    }

    public static synchronized void add(Record record) {
        records.addElement(record);
    }

    public static synchronized Record[] getRecords() {
        Record[] result = new Record[records.size()];
        records.copyInto(result);
        return result;
    }
}
