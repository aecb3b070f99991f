/*
 * Holds one phone-number entry and writes number, type number, label and the two primary flags, in
 * that order.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's phone row: number, type, label and primary flags.
 */
public class GroupItem {
    public String number;
    public PhoneNumberType key;
    public String label;
    public boolean superPrimary;
    public boolean primary;

    /**
     * key must be non-null since getValue is called; a true flag writes byte 1, a false one byte
     * 0.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeString(os, number);
        StreamUtils.writeInt(os, key.getValue());
        StreamUtils.writeString(os, label);
        StreamUtils.writeByte(os, (byte) (superPrimary ? 1 : 0));
        StreamUtils.writeByte(os, (byte) (primary ? 1 : 0));
    }
}
