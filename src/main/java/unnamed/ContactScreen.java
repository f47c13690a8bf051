package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A contact's screen: the records stored from it (offline messages, file notices), then its
 * details, asked of the server through a ServerInfo and shown when they are complete.
 */
public final class ContactScreen extends Form {
    public final ServerInfo info;
    private final StringItem details;

    public ContactScreen(Contact contact) {
        super(contact.getDisplayName());
        Record[] records = Storage.getRecords();
        for (int i = 0; i < records.length; i++) {
            if (records[i].text.equals(contact.getAttribute(0))) {
                String text;
                if (records[i] instanceof FileRecord) {
                    FileRecord file = (FileRecord) records[i];
                    text = StringUtil.localize("file") + ": " + file.fileName + " " + file.description;
                } else {
                    text = ((TextRecord) records[i]).title;
                }
                append(new StringItem(records[i].getTimestamp().toString(), text));
            }
        }
        details = new StringItem(StringUtil.localize("details"), "...");
        append(details);
        info = new ServerInfo(contact.getAttribute(0));
        Network.start(info);
    }

    /** Shows the details once all have come */
    public final void update() {
        if (info.isComplete()) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < 24; i++) {
                if (info.getField(i).length() > 0) {
                    text.append(info.getField(i)).append('\n');
                }
            }
            details.setText(text.toString());
        }
    }
}
