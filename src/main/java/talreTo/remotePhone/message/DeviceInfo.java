/*
 * Holds the parts of a person's name and writes all nine as strings in the declared field order,
 * display name first and phonetic parts last.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's structured-name row, its parts in the fields ContactsReader.getContact fills.
 */
public class DeviceInfo {
    public String displayName;
    public String givenName;
    public String familyName;
    public String prefix;
    public String middleName;
    public String suffix;
    public String phoneticGivenName;
    public String phoneticMiddleName;
    public String phoneticFamilyName;

    /**
     * No presence bytes or counts are written, so a reader must take exactly nine strings in this
     * order; adding a field changes the layout.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeString(os, displayName);
        StreamUtils.writeString(os, givenName);
        StreamUtils.writeString(os, familyName);
        StreamUtils.writeString(os, prefix);
        StreamUtils.writeString(os, middleName);
        StreamUtils.writeString(os, suffix);
        StreamUtils.writeString(os, phoneticGivenName);
        StreamUtils.writeString(os, phoneticMiddleName);
        StreamUtils.writeString(os, phoneticFamilyName);
    }
}
