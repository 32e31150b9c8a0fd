/*
 * Pairs a cooldown group name with a cooldown in seconds and compares instances by both values.
 * CampaignNotification compares its cooldown lists element by element, which calls this equals.
 */
package com.calravik.retail.android.internal.model;

public class Cooldown {

    public Cooldown(final String groupName, final int cooldownSeconds) {
        this.groupName = groupName;
        this.cooldownSeconds = cooldownSeconds;
    }

    public final int cooldownSeconds;

    public final String groupName;

    @Override public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        final Cooldown cooldown = (Cooldown) o;

        if(!this.groupName.equals(cooldown.groupName)) {
            return false;
        }
        return this.cooldownSeconds == cooldown.cooldownSeconds;
    }

    @Override
    public int hashCode() {
        // Combines the two values as 31 times the name's hash plus the seconds; for a name hash h
        // and 30 seconds the result is 31*h + 30.
        int result = this.groupName.hashCode();
        result = 31 * result + this.cooldownSeconds;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Cooldown{");
        sb.append("cooldownSeconds=").append(this.cooldownSeconds);
        sb.append(", groupName='").append(this.groupName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
