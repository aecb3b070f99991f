/*
 * Maps ContactsContract organization type numbers to three named constants; getValue supplies the
 * number ContactRecord writes and fromValue turns a stored number back into a constant.
 */
package talreTo.remotePhone.message;

import android.provider.ContactsContract.CommonDataKinds.Organization;

/**
 * Organization types, numbered as ContactsContract's Organization.TYPE_*.
 */
public enum OrganizationType {
    CUSTOM(Organization.TYPE_CUSTOM),
    WORK(Organization.TYPE_WORK),
    OTHER(Organization.TYPE_OTHER);

    private final int value;

    OrganizationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant for a ContactsContract type number; OTHER for a number not listed.
     */
    public static OrganizationType fromValue(int value) {
        // Scans the three constants in declaration order; e.g. Organization.TYPE_WORK returns
        // WORK.
        for (OrganizationType type : values()) {
            if (type.value == value)
                return type;
        }
        return OTHER;
    }
}
