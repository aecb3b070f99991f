/*
 * Holds one organization entry and writes it as strings, a type int and two flag bytes in a fixed
 * order.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's organization row, its columns in the fields ContactsReader.getContact fills.
 */
public class ContactRecord {
    public String company;
    /**
     * The type as an OrganizationType; only its ContactsContract number is written.
     */
    public OrganizationType key;
    public String label;
    public String title;
    public String department;
    public String jobDescription;
    public String symbol;
    public String phoneticName;
    public String officeLocation;
    public boolean superPrimary;
    public boolean primary;

    /**
     * key must be non-null because its value is read; the two flags go out last as byte 1 or 0.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeString(os, company);
        StreamUtils.writeInt(os, key.getValue());
        StreamUtils.writeString(os, label);
        StreamUtils.writeString(os, title);
        StreamUtils.writeString(os, department);
        StreamUtils.writeString(os, jobDescription);
        StreamUtils.writeString(os, symbol);
        StreamUtils.writeString(os, phoneticName);
        StreamUtils.writeString(os, officeLocation);
        StreamUtils.writeByte(os, (byte) (superPrimary ? 1 : 0));
        StreamUtils.writeByte(os, (byte) (primary ? 1 : 0));
    }
}
