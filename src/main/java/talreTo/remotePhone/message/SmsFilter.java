/*
 * Maps the platform's SMS message-type codes to enum constants, with NONE meaning no type filter.
 * Callers pass getValue() to the SMS readers, and fromType maps a provider's type code back to a
 * constant.
 */
package talreTo.remotePhone.message;

import android.provider.Telephony;

/**
 * SMS message types; NONE (-1) stands for every type.
 */
public enum SmsFilter {
    NONE(-1),
    INBOX(Telephony.Sms.MESSAGE_TYPE_INBOX),
    SENT(Telephony.Sms.MESSAGE_TYPE_SENT),
    DRAFT(Telephony.Sms.MESSAGE_TYPE_DRAFT),
    OUTBOX(Telephony.Sms.MESSAGE_TYPE_OUTBOX),
    FAILED(Telephony.Sms.MESSAGE_TYPE_FAILED),
    QUEUED(Telephony.Sms.MESSAGE_TYPE_QUEUED);

    private final int value;

    SmsFilter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The filter for a provider message type; NONE for a type not listed.
     */
    public static SmsFilter fromType(int type) {
        // A linear scan over the seven constants. A type of -1 matches NONE itself, and any
        // unlisted code such as 99 also falls through to NONE.
        for (SmsFilter filter : values()) {
            if (filter.value == type)
                return filter;
        }
        return NONE;
    }
}
