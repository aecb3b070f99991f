/*
 * Maps ContactsContract postal address type numbers to four named constants; getValue supplies the
 * number NumberItem writes and fromValue decodes one.
 */
package talreTo.remotePhone.message;

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

/**
 * Postal address types, numbered as ContactsContract's StructuredPostal.TYPE_*.
 */
public enum PostalAddressType {
    CUSTOM(StructuredPostal.TYPE_CUSTOM),
    HOME(StructuredPostal.TYPE_HOME),
    WORK(StructuredPostal.TYPE_WORK),
    OTHER(StructuredPostal.TYPE_OTHER);

    /**
     * Written in place of the ordinal, so reordering constants keeps the wire form.
     */
    private final int value;

    PostalAddressType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant for a ContactsContract type number; OTHER for a number not listed.
     */
    public static PostalAddressType fromValue(int value) {
        // Linear scan over the four constants; e.g. StructuredPostal.TYPE_HOME yields HOME.
        for (PostalAddressType type : values()) {
            if (type.value == value)
                return type;
        }
        return OTHER;
    }
}
