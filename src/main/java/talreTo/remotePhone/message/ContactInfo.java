/*
 * Carries a contact's id and names and writes them in field order; the static write adds a
 * presence byte so CallRecord and PhoneEvent can embed an optional contact.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact as listed or found for a number: id, display name and the best name parts.
 */
public class ContactInfo {
    public long id;
    public String name;
    public String givenName;
    public String familyName;

    /**
     * Writes id, then name, given name and family name, with no presence byte of its own.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeLong(os, id);
        StreamUtils.writeString(os, name);
        StreamUtils.writeString(os, givenName);
        StreamUtils.writeString(os, familyName);
    }

    /**
     * A byte 1 and the contact, or a byte 0 for null.
     */
    static void write(OutputStream os, ContactInfo contact) throws IOException {
        StreamUtils.writeByte(os, (byte) (contact != null ? 1 : 0));
        if (contact != null)
            contact.write(os);
    }
}
