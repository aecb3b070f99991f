/*
 * Five plain constants with no values attached: OK first, then four error kinds.
 */
package talreTo.remotePhone.message;

/**
 * Result of sending an SMS, reported to the PC client.
 */
public enum ResultCode {
    OK, ErrorGeneric, ErrorRadioOff, ErrorNoService, ErrorMaximumSMSPerMonth
}
