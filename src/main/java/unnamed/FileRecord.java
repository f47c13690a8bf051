package unnamed;

import java.util.Date;

/**
 * A notice of a file sent: laid out as TextRecord, with the file's name and description.
 */
public final class FileRecord extends Record {
    public String description;
    public String fileName;

    public FileRecord(String text, String name, Date timestamp, String description, String fileName) {
        super();
        this.text = text;
        this.name = name;
        this.timestamp = new Date(timestamp.getTime());
        this.description = description;
        this.fileName = fileName;
    }
}
