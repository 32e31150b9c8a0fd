/*
 * Identifies one beacon by its UUID, major and minor numbers. equals and hashCode use exactly
 * these three values, so instances can serve as hash keys.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;

import java.util.UUID;

/**
 *
 * Hashable class that uniquely represents a physical iBeacon device as unique per equality the iBeacon ID (UUID, Major, Minor)
 *
 */
public final class IBeacon {

    public IBeacon(final UUID uuid, final int majorId, final int minorId) {
        // Only the UUID goes through PlotHelpers.requireNonNull. equals and hashCode call methods
        // on it without a null check.
        PlotHelpers.requireNonNull(uuid);
        this.uuid = uuid;
        this.majorId = majorId;
        this.minorId = minorId;
    }

    public final UUID uuid;

    public final int majorId;

    public final int minorId;

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        final IBeacon other = (IBeacon) o;

        // The int fields are compared before the UUID as a cheaper early exit.
        if(this.majorId != other.majorId) {
            return false;
        }
        if(this.minorId != other.minorId) {
            return false;
        }
        return this.uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        // The hash is computed as ((uuid hash * 31) + major) * 31 + minor; for example, a uuid
        // hash of 0, major 1 and minor 2 give 33.
        int result = this.uuid.hashCode();
        result = 31 * result + this.majorId;
        result = 31 * result + this.minorId;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IBeacon{");
        sb.append("uuid=").append(this.uuid);
        sb.append(", majorId=").append(this.majorId);
        sb.append(", minorId=").append(this.minorId);
        sb.append('}');
        return sb.toString();
    }
}
