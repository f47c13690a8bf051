package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * An error of the protocol or the connection: code says what (its text is the localized key
 * "error" + code), detail where it was found. A fatal error ends the session that meets it;
 * one malformed frame (13x) or offline message (116) is not fatal.
 */
public final class ProtocolException extends Exception {
    /** Where report shows errors; the MIDlet sets it */
    public static Display display;
    /** The last error reported */
    public static ProtocolException last;

    public final int code;
    public final int detail;
    public final boolean fatal;

    public ProtocolException(int code, int detail) {
        super(StringUtil.localize("error" + code) + " (" + code + "/" + detail + ")");
        this.code = code;
        this.detail = detail;
        this.fatal = code < 130 && code != 116;
    }

    /** Shows the error to the user */
    public static void report(ProtocolException e) {
        last = e;
        System.err.println(e.getMessage());
        if (display != null) {
            display.setCurrent(new Alert(StringUtil.localize("error"), e.getMessage(), null, AlertType.ERROR));
        }
    }
}
