package unnamed;

/**
 * A meta request, SNAC 0x15/2: laid out as Response lays out the 0x15/3 reply, with the owner's
 * UIN, the request type (code) and a new meta sequence.
 */
public final class MetaRequest extends Response {

    public MetaRequest(long requestId, String uin, int code, byte[] extra, byte[] body) {
        super(-1, requestId, 0, ByteUtil.nextSequence(), uin, code, extra, body);
        this.type = 2;
    }
}
