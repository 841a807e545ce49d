/*
 * Handler callback that passes message.obj to NameUtils.rejectMessage when what is 0 or 1, and
 * returns false, meaning unhandled, for every other message.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public final class MessageHandler implements Handler.Callback {
    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        int i = message.what;
        if (i != 0) {
            if (i != 1) {
                return false;
            }
            NameUtils.rejectMessage(message.obj);
            throw null;
        }
        NameUtils.rejectMessage(message.obj);
        throw null;
    }
}
