/*
 * Holds one SMS and writes it to the stream, with the optional SIM and contact each behind a
 * presence byte.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * An SMS message as sent to the PC client.
 */
public class PhoneEvent {
    public long id;
    public String address;
    public long date;
    public String body;
    public SmsFilter type;
    public boolean read;
    public CodedText sim;
    public ContactInfo contact;

    public void write(OutputStream os) throws IOException {
        StreamUtils.writeLong(os, id);
        StreamUtils.writeString(os, address);
        StreamUtils.writeLong(os, date);
        StreamUtils.writeString(os, body);
        // type must be non-null because its value is written as an int.
        StreamUtils.writeInt(os, type.getValue());
        StreamUtils.writeByte(os, (byte) (read ? 1 : 0));
        // Byte 1 then the SIM's code and text, or byte 0 alone when sim is null.
        StreamUtils.writeByte(os, (byte) (sim != null ? 1 : 0));
        if (sim != null)
            sim.write(os);
        ContactInfo.write(os, contact);
    }
}
