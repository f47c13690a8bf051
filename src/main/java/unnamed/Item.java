package unnamed;

/**
 * An entry of the contact list: a group or a contact.
 */
public interface Item {

    /** @return the text shown for it */
    String getLabel();

    /** @return the index of its icon */
    int getKind();
}
