package com.calravik.retail.android.internal.model;

/**
 * Indicates the type of region of our Plot library:
 *
 * <li>{@link #GEOFENCE} for geofences</li>
 * <li>{@link #BEACON} for beacons</li>
 * <li>{@link #EXTERNAL} for geofences which were added externally (outside of the
 * Plot library)</li>
 */
public enum RegionType {
    /**
     * A geofence.
     */
    GEOFENCE(0, "geofence"),

    /**
     * A beacon.
     */
    BEACON(1, "beacon"),

    /**
     * A custom geofence which was added outside of the library.
     */
    EXTERNAL(2, "external");

    /**
     * Fixed lookup order for fromTypeName, matching declaration and id order 0, 1, 2.
     */
    public static final RegionType[] VALUES = new RegionType[]{GEOFENCE, BEACON, EXTERNAL};

    public final String typeName;
    public final int id;

    RegionType(int id, String name) {
        this.id = id;
        this.typeName = name;
    }

    /**
     * The match ignores case, so "Beacon" and "BEACON" both give BEACON. A name not listed, null
     * included, throws IllegalArgumentException.
     */
    public static RegionType fromTypeName(String typeName) {
        for (RegionType type : VALUES) {
            if (type.typeName.equalsIgnoreCase(typeName)) return type;
        }

        throw new IllegalArgumentException("Unknown type: " + typeName);
    }

    /**
     * Returns the string representation of this {@code RegionType}.
     * @return the string representation
     */
    @Override
    public String toString() {
        return typeName;
    }
}
