// Stand-in for Huawei Nearby's BeaconId (not served by any registry here): only the members this
// library calls. Parses iBeacon content: 16-byte UUID, then 2-byte major and minor, big-endian.
package com.huawei.hms.nearby.message;

import java.nio.ByteBuffer;
import java.util.UUID;

public class BeaconId {
    private static final int IBEACON_LENGTH = 20;

    private final UUID uuid;
    private final short major;
    private final short minor;

    private BeaconId(UUID uuid, short major, short minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static BeaconId parse(Message message) {
        byte[] content = message.getContent();
        if (content.length != IBEACON_LENGTH) {
            throw new IllegalArgumentException("Not an iBeacon message: " + content.length + " bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        return new BeaconId(uuid, buffer.getShort(), buffer.getShort());
    }

    public UUID getIBeaconUuid() {
        return uuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
