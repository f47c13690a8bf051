/*
 * A Record subtype that adds a title. One constructor fills text, name and the inherited hidden
 * flag from own; the other fills owner and code. Both copy the given Date, so later changes to the
 * caller's Date do not reach the record, and a null date throws NullPointerException.
 */
package unnamed;

import java.util.Date;

/**
 * Generic text record with name.
 *
 */
public final class TextRecord extends Record {
    /** The record's title */
    public String title;

    public TextRecord(String text, String name, Date timestamp, String title, boolean own) {
        super();
        this.text = text;
        this.name = name;
        this.timestamp = new Date(timestamp.getTime());
        this.title = title;
        this.hidden = own;
    }

    public TextRecord(String text, Contact owner, int code, Date datetime, String title) {
        super();
        this.text = text;
        this.owner = owner;
        super.code = code;
        this.timestamp = new Date(datetime.getTime());
        this.title = title;
    }

}
