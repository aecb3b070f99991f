/*
 * Pairs an int code with its text and writes them, code first, as one record through StreamUtils.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A code with its text, such as a SIM's index and name (null when unknown).
 */
public class CodedText {
    public int code;
    public String text;

    public CodedText(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * PhoneEvent writes this after its own presence byte.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeInt(os, code);
        StreamUtils.writeString(os, text);
    }
}
