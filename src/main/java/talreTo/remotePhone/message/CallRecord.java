package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A call-log row. error holds the row's phone account.
 */
public class CallRecord {
    public long id;
    public String number;
    public long time;
    public long duration;
    public int state;
    public AccountMapping error;
    public ContactInfo contact;

    public void write(OutputStream os) throws IOException {
        StreamUtils.writeLong(os, id);
        StreamUtils.writeString(os, number);
        StreamUtils.writeLong(os, time);
        StreamUtils.writeLong(os, duration);
        StreamUtils.writeInt(os, state);
        StreamUtils.writeByte(os, (byte) (error != null ? 1 : 0));
        if (error != null)
            error.write(os);
        ContactInfo.write(os, contact);
    }
}
