package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's details: revision is the contact id, deviceInfo its name row, then its phone
 * (groups), email (filters), photo (payload), organization (contacts) and postal (numbers) rows,
 * grouped by type.
 */
public class SyncBundle {
    public long revision;
    public DeviceInfo deviceInfo;
    public Map<PhoneNumberType, Vector<GroupItem>> groups;
    public Map<EmailType, Vector<FilterItem>> filters;
    public byte[] payload;
    public Map<OrganizationType, Vector<ContactRecord>> contacts;
    public Map<PostalAddressType, Vector<NumberItem>> numbers;

    /**
     * Each group list goes out as a byte 1/0 for null, then the count of its rows and the rows,
     * each carrying its type.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeLong(os, revision);
        StreamUtils.writeByte(os, (byte) (deviceInfo != null ? 1 : 0));
        if (deviceInfo != null)
            deviceInfo.write(os);
        if (present(os, groups))
            for (Vector<GroupItem> items : groups.values())
                for (GroupItem item : items)
                    item.write(os);
        if (present(os, filters))
            for (Vector<FilterItem> items : filters.values())
                for (FilterItem item : items)
                    item.write(os);
        StreamUtils.writeBytes(os, payload);
        if (present(os, contacts))
            for (Vector<ContactRecord> items : contacts.values())
                for (ContactRecord item : items)
                    item.write(os);
        if (present(os, numbers))
            for (Vector<NumberItem> items : numbers.values())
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
        int count = 0;
        for (Vector<?> items : map.values())
            count += items.size();
        StreamUtils.writeInt(os, count);
        return true;
    }
}
