/*
 * Holds a call's account as a mutable pair and writes it as an int followed by a string through
 * StreamUtils.
 */
package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * The phone account of a call: its handle index and display name (null when unknown).
 */
public class AccountMapping {
    public int handle;
    public String name;

    public AccountMapping(int handle, String name) {
        this.handle = handle;
        this.name = name;
    }

    /**
     * Field order is the wire order, so a reader must take the handle first.
     */
    public void write(OutputStream os) throws IOException {
        StreamUtils.writeInt(os, handle);
        StreamUtils.writeString(os, name);
    }
}
