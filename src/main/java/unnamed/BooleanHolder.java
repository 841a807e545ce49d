/*
 * Holds a single boolean that is set once in the constructor.
 */
package unnamed;

public final class BooleanHolder {
   public final boolean value;

   public BooleanHolder(boolean v) {
      this.value = v;
   }
}
