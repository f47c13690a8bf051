package unnamed;

/**
 * An exchange with the server that Network runs: connect() starts it, and each packet that
 * arrives is handed to handleMessage() until it is complete, expired or its connection is gone.
 */
public abstract class BaseSession {

    public abstract boolean isConnected();

    /** @return true to start the session again when its connection drops */
    public abstract boolean isRetryable();

    public abstract void connect() throws ProtocolException;

    /** @return true when the packet was the session's */
    public abstract boolean handleMessage(Packet packet) throws ProtocolException;

    public abstract boolean isComplete();

    public abstract boolean isExpired();
}
