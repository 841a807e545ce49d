package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class SocketTimeout extends h3 {
    public final Socket socket;

    public SocketTimeout(Socket socket) {
        this.socket = socket;
    }

    /**
     * Returns a SocketTimeoutException with the message "timeout". A null cause leaves it without
     * a cause.
     */
    @Override
    public final IOException k(IOException cause) {
        SocketTimeoutException socketException = new SocketTimeoutException("timeout");
        if(cause != null) {
            socketException.initCause(cause);
        }

        return socketException;
    }

    @Override
    public final void l() {
        Socket socket = this.socket;
        try {
            socket.close();
        } catch (Exception closeException) {
            Jk.a.log(Level.WARNING, "Failed to close timed out socket " + socket, closeException);
        } catch (AssertionError assertionError) {
            if(!W2.r0(assertionError)) {
                throw assertionError;
            }
            Jk.a.log(Level.WARNING, "Failed to close timed out socket " + socket, assertionError);
        }
    }
}
