// Stand-in for Google Play services' Nearby IBeaconId (not served by any registry here): only the
// members this library calls. Parses iBeacon content: 16-byte UUID, then 2-byte major and minor,
// big-endian.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
    private static final int IBEACON_LENGTH = 20;

    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    private IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message) {
        byte[] content = message.getContent();
        if (content.length != IBEACON_LENGTH) {
            throw new IllegalArgumentException("Not an iBeacon message: " + content.length + " bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        return new IBeaconId(uuid, buffer.getShort(), buffer.getShort());
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
