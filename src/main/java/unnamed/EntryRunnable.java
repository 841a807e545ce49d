package unnamed;

// Kind 0 applies the entry's state to its target while the entry is still
// pending; any other kind removes the entry from both lists.
public final class EntryRunnable implements Runnable {
   public final int kind;
   public final EntryQueue owner;
   public final QueuedEntry entry;

   public EntryRunnable(EntryQueue owner, QueuedEntry entry, int kind) {
      super();
      this.kind = kind;
      this.owner = owner;
      this.entry = entry;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      QueuedEntry entry = this.entry;
      EntryQueue owner = this.owner;
      switch (kind) {
         case 0 -> {
            // Checking pending makes a run that comes after the entry's removal a no-op.
            if (owner.pending.contains(entry)) NameUtils.apply(entry.state, entry.target.value);
         }
         default -> {
            // Removes the entry from both lists, so a later kind-0 run for it does nothing.
            owner.pending.remove(entry);
            owner.running.remove(entry);
         }
      }
   }
}
