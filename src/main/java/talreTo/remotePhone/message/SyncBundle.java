/*
 * Serializes one contact to a stream in a fixed field order: id, an optional name, the phone and
 * email groups, the photo bytes, then the organization and postal groups. Each group map is
 * flattened through present, which writes the presence byte and the total row count before any
 * row. A reader therefore knows how many rows follow. Rows within a group come out in the map's
 * own value iteration order, group after group.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's details: its id, its name row, then its phone, email, photo, organization and
 * postal rows, grouped by type.
 */
public class SyncBundle {
    public long contactId;
    public DeviceInfo name;
    public Map<PhoneNumberType, Vector<GroupItem>> phones;
    public Map<EmailType, Vector<FilterItem>> emails;
    public byte[] photo;
    public Map<OrganizationType, Vector<ContactRecord>> organizations;
    public Map<PostalAddressType, Vector<NumberItem>> postalAddresses;

    /**
     * Each group list goes out as a byte 1/0 for null, then the count of its rows and the rows,
     * each carrying its type.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeLong(os, contactId);
        // Uses the same 1/0 presence byte as the groups, so a null name takes one byte and writes
        // no record.
        StreamUtils.writeByte(os, (byte) (name != null ? 1 : 0));
        if (name != null)
            name.write(os);
        // On entering this branch, present has already written the flag and count; a null map
        // writes only the 0 byte and no count.
        if (present(os, phones))
            for (Vector<GroupItem> items : phones.values())
                for (GroupItem item : items)
                    item.write(os);
        if (present(os, emails))
            for (Vector<FilterItem> items : emails.values())
                for (FilterItem item : items)
                    item.write(os);
        StreamUtils.writeBytes(os, photo);
        if (present(os, organizations))
            for (Vector<ContactRecord> items : organizations.values())
                for (ContactRecord item : items)
                    item.write(os);
        if (present(os, postalAddresses))
            for (Vector<NumberItem> items : postalAddresses.values())
                for (NumberItem item : items)
                    item.write(os);
    }

    /**
     * Writes the byte 1/0 for a null map and, when there is one, the count of its rows.
     */
    private static boolean present(OutputStream os, Map<?, ? extends Vector<?>> map) throws IOException {
        StreamUtils.writeByte(os, (byte) (map != null ? 1 : 0));
        if (map == null)
            return false;
        // Counts rows across every type, not the number of types. Phones of {MOBILE: 2 rows, HOME:
        // 1 row} write 1, then 3, then the three rows; an empty map writes 1 and then 0.
        int count = 0;
        for (Vector<?> items : map.values())
            count += items.size();
        StreamUtils.writeInt(os, count);
        return true;
    }
}
