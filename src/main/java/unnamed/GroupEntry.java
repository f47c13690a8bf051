/*
 * Holds one group row: an id, its text, and online and total counts set through setCounts.
 * getLabel appends the counts unless Settings flag 130 is set, and equality depends on the id
 * alone.
 */
package unnamed;

public final class GroupEntry implements Item {
   public int id;
   private String text;
   private int online;
   private int total;

   public GroupEntry(int id, String text) {
      this.id = id;
      this.text = new String(text);
      this.total = 0;
      this.online = 0;
   }

   public GroupEntry(String text) {
      // This constructor takes its id from ByteUtil.allocateUnusedId rather than from the caller.
      this.id = ByteUtil.allocateUnusedId();
      this.text = new String(text);
      this.total = 0;
      this.online = 0;
   }

   public final void setCounts(int online, int total) {
      this.online = online;
      this.total = total;
   }

   public final String getLabel() {
      String label;
      // With text "Friends", online 2 and total 5 the label is "Friends (2/5)"; with online 0 it
      // is just the text, whatever total is.
      if (this.online != 0 && !Settings.isFlagSet(130)) {
         label = new StringBuffer().append(this.text).append(" (").append(Integer.toString(this.online)).append("/").append(Integer.toString(this.total)).append(")").toString();
      } else {
         label = this.text;
      }

      return label;
   }

   public final int getPriority() {
      return -1;
   }

   public final int getKind() {
      return Settings.getInt(2);
   }

   public final String getText() {
      return new String(this.text);
   }

   public final boolean equals(Object other) {
      if (!(other instanceof GroupEntry)) {
         return false;
      } else {
         GroupEntry entry = (GroupEntry)other;
         // Two entries with the same id are equal even if their text differs.
         return this.id == entry.id;
      }
   }

   public final int getFlags() {
      return 0;
   }
}
