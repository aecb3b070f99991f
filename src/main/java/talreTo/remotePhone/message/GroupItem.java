package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's phone row: number, type, label and primary flags.
 */
public class GroupItem {
    public String name;
    public PhoneNumberType key;
    public String value;
    public boolean visible;
    public boolean active;

    public void write(OutputStream os) throws IOException {
        StreamUtils.writeString(os, name);
        StreamUtils.writeInt(os, key.getValue());
        StreamUtils.writeString(os, value);
        StreamUtils.writeByte(os, (byte) (visible ? 1 : 0));
        StreamUtils.writeByte(os, (byte) (active ? 1 : 0));
    }
}
