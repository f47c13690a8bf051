package unnamed;

import java.util.Hashtable;

/**
 * The program's texts by key. They are in English whatever the phone's locale.
 */
public final class StringUtil {
    private static final String[] TEXTS = {
        "female", "Female",
        "male", "Male",
        "error", "Error",
        "error100", "Login failed",
        "error110", "Invalid UIN or password",
        "error111", "Wrong password",
        "error112", "No such account",
        "error113", "Too many clients from this address",
        "error114", "Logged in too often; wait a while",
        "error115", "Bad contact list from the server",
        "error116", "Bad offline message from the server",
        "error117", "UIN and password are needed",
        "error118", "The server does not answer",
        "error120", "Cannot connect to the server",
        "error121", "The connection is lost",
        "error132", "Bad login frame from the server",
        "error134", "Bad command from the server",
        "error136", "Bad login reply from the server",
        "error137", "Bad meta reply from the server",
        "connect", "Connect",
        "exit", "Exit",
        "back", "Back",
        "details", "Details",
        "file", "File"
    };
    private static Hashtable table;

    /** @return the text for the key, or the key itself when there is none */
    public static synchronized String localize(String key) {
        if (table == null) {
            table = new Hashtable();
            for (int i = 0; i < TEXTS.length; i += 2) {
                table.put(TEXTS[i], TEXTS[i + 1]);
            }
        }
        String text = (String) table.get(key);
        return text != null ? text : key;
    }

    /** @return the phone's locale, such as "en-US", or "en" when it has none */
    public static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        return locale != null ? locale : "en";
    }
}
