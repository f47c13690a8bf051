/*
 * Orders two tree nodes for sorting: mode 0 compares a rank first and the item labels only on a
 * tie, mode 1 compares labels only, and any other mode reports every pair as equal.
 */
package unnamed;

public final class NodeComparator {
   private final int mode;

   public NodeComparator(int mode) {
      this.mode = mode;
   }

   private static int getSortRank(TreeNode node) {
      Object data;
      byte rank;

      // Non-contact data gets the middle rank 10. A contact whose getLong(192) is not -1 gets 0
      // and sorts first; otherwise a contact with flag 131 gets 20 and sorts last.
      if (!((data = node.data) instanceof Contact)) {
         rank = 10;
      } else {
         Contact contact = (Contact)data;
         if (contact.getLong(192) != -1L) {
            rank = 0;
         } else if (contact.getFlag(131)) {
            rank = 20;
         } else {
            rank = 10;
         }
      }

      return rank;
   }

   public final int compare(TreeNode first, TreeNode second) {
      int result = 0;
      // Both nodes' data must implement Item, or the cast throws ClassCastException.
      Item firstItem = (Item)first.data;
      Item secondItem = (Item)second.data;
      switch(this.mode) {
      case 0:
         int firstRank = getSortRank(first);
         int secondRank = getSortRank(second);
         if (firstRank != secondRank) {
            if (firstRank < secondRank) {
               result = -1;
            } else {
               result = 1;
            }
         } else {
            result = firstItem.getLabel().compareTo(secondItem.getLabel());
         }
         break;
      case 1:
         result = firstItem.getLabel().compareTo(secondItem.getLabel());
         break;
      default:
         break;
      }

      return result;
   }
}
