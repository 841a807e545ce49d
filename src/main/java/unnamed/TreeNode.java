/*
 * Map entry that also carries tree links (parent, left, right, height) and list links (next,
 * prev). The no-argument constructor makes a self-linked header with a null key, and the other
 * constructor splices a new node into the list.
 */
package unnamed;

import java.util.Map;

// Map entry that is also a node of a circular doubly linked list (next/prev).
public final class TreeNode implements Map.Entry {
   public final Object key;
   public Object value;
   public TreeNode parent;
   public TreeNode left;
   public TreeNode right;
   public TreeNode next;
   public TreeNode prev;
   public int height;

   public TreeNode() {
      this.key = null;
      this.prev = this;
      this.next = this;
   }

   /**
    * Puts this node between prev and next and points both neighbours at it; a new node starts at
    * height 1.
    */
   public TreeNode(TreeNode parent, Object key, TreeNode next, TreeNode prev) {
      this.parent = parent;
      this.key = key;
      this.height = 1;
      this.next = next;
      this.prev = prev;
      prev.next = this;
      next.prev = this;
   }

   @Override
   public final Object getKey() {
      return this.key;
   }

   @Override
   public final Object getValue() {
      return this.value;
   }

   @Override
   public final Object setValue(Object value) {
      Object oldValue = this.value;
      this.value = value;
      return oldValue;
   }

   @Override
   public final String toString() {
      return this.key + "=" + this.value;
   }

   @Override
   public final int hashCode() {
      // The hash is the XOR of the key hash and the value hash, with null counting as 0, as
      // Map.Entry requires so that equal entries hash alike.
      int keyHash = this.key == null ? 0 : this.key.hashCode();
      return (this.value == null ? 0 : this.value.hashCode()) ^ keyHash;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result = false;
      // Matches an entry of any Map.Entry class whose key and value are both equal; a null matches
      // only null.
      if (other instanceof Map.Entry) {
         Map.Entry entry = (Map.Entry) other;
         if (this.key == null ? entry.getKey() == null : this.key.equals(entry.getKey())) {
            if (this.value == null ? entry.getValue() == null : this.value.equals(entry.getValue())) {
               result = true;
            }
         }
      }

      return result;
   }
}
