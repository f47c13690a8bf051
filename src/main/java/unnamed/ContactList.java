package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The contact list screen: each group of the stored list, with its online/total count,
 * followed by its contacts in NodeComparator order.
 */
public final class ContactList extends ScrollListCanvas 
{
	// The rows shown: GroupEntry and Contact items.
	private Vector rows = new Vector();
	
	public ContactList(String title) 
	{
		super(title);
		setColors(0x000000, 0xFFFFFF, 0x808080, 0);
	}
	
	// Builds the rows anew from Storage, sorting each group's contacts in the given mode.
	public final void update(int sortMode) 
	{
		Vector newRows = new Vector();
		GroupEntry[] groups = Storage.getGroupEntries();
		Contact[] contacts = Storage.getContacts();
		NodeComparator comparator = new NodeComparator(sortMode);
		
		for (int i = 0; i < groups.length; i++) 
		{
			TreeNode group = new TreeNode(groups[i]);
			int online = 0;
			for (int j = 0; j < contacts.length; j++) 
			{
				if (contacts[j].groupId == groups[i].id) 
				{
					group.addChild(new TreeNode(contacts[j]));
					if (contacts[j].getLong(192) != -1) 
					{
						online++;
					}
				}
			}
			groups[i].setCounts(online, group.getChildCount());
			group.sortChildren(comparator);
			newRows.addElement(groups[i]);
			for (int j = 0; j < group.getChildCount(); j++) 
			{
				newRows.addElement(group.getChild(j).data);
			}
		}
		rows = newRows;
		clampSelection();
		requestRepaint();
	}
	
	// The selected row's item, or null.
	public final Item getSelectedItem() 
	{
		return selectedIndex >= 0 && selectedIndex < rows.size() ? (Item) rows.elementAt(selectedIndex) : null;
	}
	
	public final int getItemCount() 
	{
		return rows.size();
	}
	
	public final void populateItem(int index, ItemStyle style) 
	{
		Item item = (Item) rows.elementAt(index);
		style.text = item.getLabel();
		style.iconIndex = item.getKind();
		style.fontStyle = item instanceof GroupEntry ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
		style.color = 0x000000;
	}
}
