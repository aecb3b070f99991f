package talreTo.remotePhone.message;

import java.io.IOException;
import java.io.OutputStream;

import talreTo.remotePhone.StreamUtils;

/**
 * A contact's structured-name row, its parts in the fields ContactsReader.getContact fills.
 */
public class DeviceInfo {
    public String name;
    public String model;
    public String version;
    public String imei;
    public String language;
    public String region;
    public String carrier;
    public String timezone;
    public String platform;

    public void write(OutputStream os) throws IOException {
        StreamUtils.writeString(os, name);
        StreamUtils.writeString(os, model);
        StreamUtils.writeString(os, version);
        StreamUtils.writeString(os, imei);
        StreamUtils.writeString(os, language);
        StreamUtils.writeString(os, region);
        StreamUtils.writeString(os, carrier);
        StreamUtils.writeString(os, timezone);
        StreamUtils.writeString(os, platform);
    }
}
