package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's postal-address row, its columns in the fields ContactsReader.getContact fills.
 */
public class NumberItem {
    public String name;
    public PostalAddressType key;
    public String address;
    public String city;
    public String region;
    public String zip;
    public String country;
    public String phone;
    public String email;
    public String label;
    public boolean blocked;
    public boolean starred;

    public void write(OutputStream os) throws IOException {
        StreamUtils.writeString(os, name);
        StreamUtils.writeInt(os, key.getValue());
        StreamUtils.writeString(os, address);
        StreamUtils.writeString(os, city);
        StreamUtils.writeString(os, region);
        StreamUtils.writeString(os, zip);
        StreamUtils.writeString(os, country);
        StreamUtils.writeString(os, phone);
        StreamUtils.writeString(os, email);
        StreamUtils.writeString(os, label);
        StreamUtils.writeByte(os, (byte) (blocked ? 1 : 0));
        StreamUtils.writeByte(os, (byte) (starred ? 1 : 0));
    }
}
