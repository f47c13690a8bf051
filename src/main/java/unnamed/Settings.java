package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * The program's settings by number, read from the application properties (the JAD) as
 * "Setting-N". Keys: 0 own UIN, 1 password, 3 server host, 4 server port, 2 group icon,
 * 5 contact sort mode, 10 connection attempts, 85 privacy item id, 130 hide group counts,
 * 133 Cyrillic code page, 139 wait before reconnecting, 192 own status (0 = online).
 */
public final class Settings {
    private static final Hashtable values = new Hashtable();

    public static void load(MIDlet midlet) {
        for (int key = 0; key < 256; key++) {
            String value = midlet.getAppProperty("Setting-" + key);
            if (value != null) {
                values.put(new Integer(key), value.trim());
            }
        }
    }

    /** @return the value, or "" when it is not set */
    public static String getValue(int key) {
        String value = (String) values.get(new Integer(key));
        return value != null ? value : "";
    }

    public static long getLong(int key) {
        try {
            return Long.parseLong(getValue(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getInt(int key) {
        return (int) getLong(key);
    }

    public static boolean isFlagSet(int key) {
        return getLong(key) != 0;
    }

    public static void setValue(int key, int value) {
        values.put(new Integer(key), Integer.toString(value));
    }
}
