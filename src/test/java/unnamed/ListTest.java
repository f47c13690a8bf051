/*
 * Checks how group labels show their counts and how NodeComparator orders a tree's children. The
 * items are built in memory, with no storage or network.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The contact list's labels and order. */
public class ListTest {

    @After
    public void resetSettings() {
        // Setting 130 at 1 hides the counts. Resetting it after each test keeps the other tests
        // seeing counts.
        Settings.setValue(130, 0);
    }

    @Test
    public void groupLabelCountsUnlessHidden() {
        GroupEntry group = new GroupEntry(1, "Friends");
        assertEquals("Friends", group.getLabel());
        group.setCounts(2, 5);
        assertEquals("Friends (2/5)", group.getLabel());
        Settings.setValue(130, 1);
        assertEquals("Friends", group.getLabel());
    }

    /**
     * The test contacts differ only in nick, status and the awaiting flag passed to the
     * constructor.
     */
    static Contact contact(String nick, long status, boolean awaiting) {
        Contact contact = new Contact(1, 1, "1", nick, awaiting, true);
        contact.status = status;
        return contact;
    }

    static String sorted(int mode) {
        TreeNode root = new TreeNode(null);
        root.addChild(new TreeNode(contact("Zed", 0, false)));
        root.addChild(new TreeNode(contact("Amy", -1, true)));
        root.addChild(new TreeNode(contact("Bob", -1, false)));
        root.addChild(new TreeNode(contact("Al", 1, false)));
        root.addChild(new TreeNode(contact("Cy", -1, false)));
        root.sortChildren(new NodeComparator(mode));
        String names = "";
        for (int i = 0; i < root.getChildCount(); i++) {
            names += ((Contact) root.getChild(i).data).getDisplayName() + " ";
        }
        return names.trim();
    }

    @Test
    public void contactsSortOnlineFirstAwaitingLast() {
        // Mode 0 puts contacts whose status is not -1 first (Al, Zed), then those at -1 by name
        // (Bob, Cy), then the awaiting Amy last. Mode 1 sorts by name alone.
        assertEquals("Al Zed Bob Cy Amy", sorted(0));
        assertEquals("Al Amy Bob Cy Zed", sorted(1));
        TreeNode root = new TreeNode(null);
        root.addChild(new TreeNode(contact("Bob", -1, false)));
        root.addChild(new TreeNode(new GroupEntry(2, "Work")));
        root.addChild(new TreeNode(contact("Al", 1, false)));
        root.sortChildren(new NodeComparator(0));
        // Under mode 0 the group sorts after both contacts, whatever their status.
        assertEquals("Work", ((Item) root.getChild(2).data).getLabel());
    }
}
