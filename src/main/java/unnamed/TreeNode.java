/*
 * A tree node holding arbitrary data, a depth and a selected mark, with a child vector that is
 * created on the first addChild or insertChild. sortChildren reorders the children by inserting
 * each one into a new vector at the position findInsertIndex computes with a NodeComparator.
 */
package unnamed;

import java.util.Vector;

public final class TreeNode {
   public Object data;
   public Vector children;
   public boolean selected;
   public int depth;

   public TreeNode(Object data) {
      this.children = null;
      this.selected = false;
      this.depth = 0;
      this.data = data;
   }

   public final void clearChildren() {
      if (this.children != null) {
         this.children.removeAllElements();
      }
   }

   public final int getChildCount() {
      return this.children == null?0:this.children.size();
   }

   /**
    * Until a child is added, children is null, so getChild and removeChild throw
    * NullPointerException, while getChildCount and indexOfChild return 0 and -1 instead.
    */
   public final TreeNode getChild(int index) {
      return (TreeNode)this.children.elementAt(index);
   }

   public final TreeNode addChild(TreeNode child) {
      if (this.children == null) {
         this.children = new Vector();
      }

      this.children.addElement(child);
      return child;
   }

   public final void insertChild(TreeNode child, int index) {
      if (this.children == null) {
         this.children = new Vector();
      }

      this.children.insertElementAt(child, index);
   }

   public final void removeChild(int index) {
      this.children.removeElementAt(index);
   }

   /**
    * Matches by reference, not by equals.
    */
   public final int indexOfChild(TreeNode child) {
      if (this.children == null) {
         return -1;
      } else {
         int count = this.getChildCount();

         for(int i = 0; i < count; ++i) {
            if(this.getChild(i) == child) {
               return i;
            }
         }

         return -1;
      }
   }


   // binary search for the position that keeps the sorted vector in order
   private static int findInsertIndex(Vector vector, TreeNode node, NodeComparator comparator) {
      // Compares the node against the first and last elements and returns 0 or n when it falls
      // outside them. Otherwise it moves a or b to the middle, depending on how the node compares
      // with the middle and with the element at b. Example in mode 1 with labels A, C, E and node
      // D: a=0, b=2, c=1 compares greater, so a=1, the loop ends and b=2 is returned, giving A, C,
      // D, E.
      int n;
      if ((n = vector.size()) == 0) {
         return 0;
      } else {
         int a, b, c, cmpA, cmpB, cmpC;
         int i = n - 1;

         cmpA = comparator.compare(node, (TreeNode)vector.elementAt(0));
         cmpB = comparator.compare(node, (TreeNode)vector.elementAt(i));
         if (cmpA < 0) { // insert in front
            return 0;
         } else if (cmpB > 0) { // insert after tail
            return n;
         } else { // search
           a = 0;
           b = i;
           do { // insert in the middle
              c = (a + b) / 2;
              cmpC = comparator.compare(node, (TreeNode)vector.elementAt(c));
              // shift closer pair
              if ((cmpC <= 0 && cmpB >= 0) || (cmpC >= 0 && cmpB <= 0)) {
                 a = c;
                 cmpA = cmpC;
              } else {
                 b = c;
                 cmpB = cmpC;
              }
           } while (b - a > 1);
           // got closer pair
           // check if item will be in front or after
           if (cmpA < 0) {
              return a;
           } else {
              return b;
           }
        }
     }
   }

   /**
    * Builds a new vector and then replaces children, so a reference to the old vector keeps the
    * previous order; a null children vector is left as it is.
    */
   public final void sortChildren(NodeComparator comparator) {
      Vector tempList = new Vector();

      if (this.children == null) {
         return;
      }

      int count = this.children.size();
      for (int i = 0; i < count; i++) {
         TreeNode n = (TreeNode) this.children.elementAt(i);
         int idx = findInsertIndex(tempList, n, comparator);
         tempList.insertElementAt(n, idx);
      }
      this.children = tempList;
   }
}
