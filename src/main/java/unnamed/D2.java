package unnamed;

/** The owner of a DelegatingListener; d and e keep the last positions its l and j events gave. */
public class D2 {
    public int firstPosition = -1;
    public int secondPosition = -1;

    public static void d(D2 owner, int position) {
        owner.firstPosition = position;
    }

    public static void e(D2 owner, int position) {
        owner.secondPosition = position;
    }
}
