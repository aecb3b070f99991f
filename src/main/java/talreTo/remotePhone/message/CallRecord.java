/*
 * Gathers one call-log entry and writes it field by field to a stream, nesting the optional
 * account and contact behind presence bytes.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A call-log row and the phone account it was made on.
 */
public class CallRecord {
    public long id;
    public String number;
    public long time;
    public long duration;
    public int type;
    public AccountMapping account;
    public ContactInfo contact;

    public void write(OutputStream os) throws IOException {
        StreamUtils.writeLong(os, id);
        StreamUtils.writeString(os, number);
        StreamUtils.writeLong(os, time);
        StreamUtils.writeLong(os, duration);
        StreamUtils.writeInt(os, type);
        // Byte 1 then the account, or byte 0 alone when account is null; a reader checks this flag
        // before reading a handle.
        StreamUtils.writeByte(os, (byte) (account != null ? 1 : 0));
        if (account != null)
            account.write(os);
        ContactInfo.write(os, contact);
    }
}
