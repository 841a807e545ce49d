/*
 * Okio timeout bound to one socket: when the watchdog fires, timedOut closes the socket so any
 * read or write blocked on it fails, and newTimeoutException builds the SocketTimeoutException
 * callers see, with the original cause attached when one is given.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okio.AsyncTimeout;

public final class SocketTimeout extends AsyncTimeout {
    public final Socket socket;

    public SocketTimeout(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final IOException newTimeoutException(IOException cause) {
        SocketTimeoutException socketException = new SocketTimeoutException("timeout");
        if(cause != null) {
            socketException.initCause(cause);
        }

        return socketException;
    }

    @Override
    public final void timedOut() {
        Socket socket = this.socket;
        try {
            socket.close();
        } catch (Exception closeException) {
            Logger.getLogger("okio.Okio").log(Level.WARNING, "Failed to close timed out socket " + socket, closeException);
        } catch (AssertionError assertionError) {
            // Only an AssertionError that isAndroidGetsocknameError recognizes is logged and
            // swallowed; any other is rethrown.
            if(!RuntimeHelpers.isAndroidGetsocknameError(assertionError)) {
                throw assertionError;
            }
            Logger.getLogger("okio.Okio").log(Level.WARNING, "Failed to close timed out socket " + socket, assertionError);
        }
    }
}
