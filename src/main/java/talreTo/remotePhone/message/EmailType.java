/*
 * Maps ContactsContract email type numbers to named constants and back; getValue gives the number
 * to write and fromValue decodes one.
 */
package talreTo.remotePhone.message;

import android.provider.ContactsContract.CommonDataKinds.Email;

/**
 * Email types, numbered as ContactsContract's Email.TYPE_*.
 */
public enum EmailType {
    CUSTOM(Email.TYPE_CUSTOM),
    HOME(Email.TYPE_HOME),
    WORK(Email.TYPE_WORK),
    OTHER(Email.TYPE_OTHER),
    MOBILE(Email.TYPE_MOBILE);

    /**
     * The number written to the stream, not the ordinal.
     */
    private final int value;

    EmailType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant for a ContactsContract type number; OTHER for a number not listed.
     */
    public static EmailType fromValue(int value) {
        // Linear scan over the five constants; e.g. Email.TYPE_WORK yields WORK.
        for (EmailType type : values()) {
            if (type.value == value)
                return type;
        }
        return OTHER;
    }
}
