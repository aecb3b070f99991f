/*
 * Maps ContactsContract phone type numbers to twenty-one named constants; getValue supplies the
 * number GroupItem writes and fromValue turns a read number back into a constant.
 */
package talreTo.remotePhone.message;

import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Phone number types, numbered as ContactsContract's Phone.TYPE_*.
 */
public enum PhoneNumberType {
    CUSTOM(Phone.TYPE_CUSTOM),
    HOME(Phone.TYPE_HOME),
    MOBILE(Phone.TYPE_MOBILE),
    WORK(Phone.TYPE_WORK),
    FAX_WORK(Phone.TYPE_FAX_WORK),
    FAX_HOME(Phone.TYPE_FAX_HOME),
    PAGER(Phone.TYPE_PAGER),
    OTHER(Phone.TYPE_OTHER),
    CALLBACK(Phone.TYPE_CALLBACK),
    CAR(Phone.TYPE_CAR),
    COMPANY_MAIN(Phone.TYPE_COMPANY_MAIN),
    ISDN(Phone.TYPE_ISDN),
    MAIN(Phone.TYPE_MAIN),
    OTHER_FAX(Phone.TYPE_OTHER_FAX),
    RADIO(Phone.TYPE_RADIO),
    TELEX(Phone.TYPE_TELEX),
    TTY_TDD(Phone.TYPE_TTY_TDD),
    WORK_MOBILE(Phone.TYPE_WORK_MOBILE),
    WORK_PAGER(Phone.TYPE_WORK_PAGER),
    ASSISTANT(Phone.TYPE_ASSISTANT),
    MMS(Phone.TYPE_MMS);

    /**
     * The ContactsContract number, fixed at construction; the stream carries this, not the
     * ordinal, so reordering constants does not change the wire form.
     */
    private final int value;

    PhoneNumberType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant for a ContactsContract type number; OTHER for a number not listed.
     */
    public static PhoneNumberType fromValue(int value) {
        // Scans the constants in declaration order and returns the first match; e.g.
        // Phone.TYPE_MOBILE yields MOBILE.
        for (PhoneNumberType type : values()) {
            if (type.value == value)
                return type;
        }
        return OTHER;
    }
}
