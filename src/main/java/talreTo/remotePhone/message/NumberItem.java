/*
 * Holds one postal-address entry and writes it as the formatted address, the type number, then the
 * label and seven address parts as strings, and two flag bytes.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's postal-address row, its columns in the fields ContactsReader.getContact fills.
 */
public class NumberItem {
    public String formattedAddress;
    /**
     * The type as a PostalAddressType; only its ContactsContract number is written.
     */
    public PostalAddressType key;
    public String label;
    public String street;
    public String poBox;
    public String neighborhood;
    public String city;
    public String region;
    public String postcode;
    public String country;
    public boolean superPrimary;
    public boolean primary;

    /**
     * Order runs formattedAddress, key, label, street, poBox, neighborhood, city, region,
     * postcode, country, superPrimary, primary; key must be non-null.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeString(os, formattedAddress);
        StreamUtils.writeInt(os, key.getValue());
        StreamUtils.writeString(os, label);
        StreamUtils.writeString(os, street);
        StreamUtils.writeString(os, poBox);
        StreamUtils.writeString(os, neighborhood);
        StreamUtils.writeString(os, city);
        StreamUtils.writeString(os, region);
        StreamUtils.writeString(os, postcode);
        StreamUtils.writeString(os, country);
        StreamUtils.writeByte(os, (byte) (superPrimary ? 1 : 0));
        StreamUtils.writeByte(os, (byte) (primary ? 1 : 0));
    }
}
