package unnamed;

/** A custom accessibility action kept on a view's tag: its id, command and the command's argument class. */
public class ViewActionEntry {
    public final int id;
    public final ViewCommand command;
    public final Class<?> argumentClass;

    public ViewActionEntry(int id, ViewCommand command, Class<?> argumentClass) {
        this.id = id;
        this.command = command;
        this.argumentClass = argumentClass;
    }

    public int getId() {
        return id;
    }
}
