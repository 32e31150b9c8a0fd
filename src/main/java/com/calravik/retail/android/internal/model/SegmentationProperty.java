/*
 * A segmentation rule: a key, a typed value, an operator and optional interval and occurrence
 * counts. create turns a stored string value and numeric operator and type codes into an instance,
 * parsing the value to Integer, Date, Boolean or Double by type code. equals and hashCode use the
 * same six fields, and getPrefixedKey adds a type-specific prefix to the key.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

/**
 * A segmentation property: a key with a typed value that is compared using an operator.
 */
public final class SegmentationProperty {
    /**
     * Indexed by propertyType minus 1, so type 1 maps to "c_" and type 6 maps to "f_".
     */
    public static String[] prefixes = {"c_", "s_", "i_", "d_", "b_", "f_"};

    public final int propertyType;
    public final String key;
    public final Object value;
    public final SegmentationOperator operator;
    public final Option<Integer> intervalSeconds;
    public final Option<Integer> occurrences;

    public SegmentationProperty(String key, Object value, SegmentationOperator operator,
                                Option<Integer> intervalSeconds, int segmentationPropertyType,
                                Option<Integer> occurrences) {
        this.key = key;
        this.value = value;
        this.operator = operator;
        this.intervalSeconds = intervalSeconds;
        this.propertyType = segmentationPropertyType;
        this.occurrences = occurrences;
    }

    /**
     * Convert to a SegmentationProperty, given a string value.
     *
     * @param key                      key
     * @param value                    value string
     * @param operatorValue            the integer value of the SegmentationOperator
     * @param segmentationPropertyType segmentation property type
     * @param intervalSeconds          the interval in seconds
     * @param occurrences              the amount of occurrences of this property
     * @return the SegmentationProperty by a given value
     */
    public static SegmentationProperty create(String key, String value, int operatorValue,
                                              int segmentationPropertyType,
                                              Option<Integer> intervalSeconds,
                                              Option<Integer> occurrences) {

        // A linear scan over all operators; it has no break, but the database values 1 to 8 are
        // distinct, so at most one operator matches. An operatorValue such as 0 or 9 leaves
        // operator null and throws below.
        SegmentationOperator operator = null;
        for (SegmentationOperator so : SegmentationOperator.values()) {
            if (so.databaseValue == operatorValue) {
                operator = so;
            }
        }
        if (operator == null) {
            throw new IllegalArgumentException("segmentation operator is not supported: " +
                    operatorValue);
        }
        // Types 1 and 2 keep the raw string. Type 3 throws NumberFormatException for text such as
        // "abc". Type 4 reads milliseconds since the epoch as a long. Type 5 yields true only for
        // "true" in any case and false for everything else, with no exception. Type 6 parses to
        // Double despite the float name.
        switch (segmentationPropertyType) {
            case 1:
                return new SegmentationProperty(key, value, operator, intervalSeconds,
                        segmentationPropertyType, occurrences);
            case 2:
                return new SegmentationProperty(key, value, operator, intervalSeconds,
                        segmentationPropertyType, occurrences);
            case 3: //TYPE_INTEGER
                Integer intV = Integer.valueOf(value);
                return new SegmentationProperty(key, intV, operator, intervalSeconds,
                        segmentationPropertyType, occurrences);
            case 4: //TYPE_DATE
                Date date = new Date(Long.valueOf(value));
                return new SegmentationProperty(key, date, operator, intervalSeconds,
                        segmentationPropertyType, occurrences);
            case 5: //TYPE_BOOLEAN
                Boolean boolV = Boolean.valueOf(value);
                return new SegmentationProperty(key, boolV, operator, intervalSeconds,
                        segmentationPropertyType, occurrences);
            case 6: //TYPE_FLOAT
                Double doubleV = Double.valueOf(value);
                return new SegmentationProperty(key, doubleV, operator, intervalSeconds,
                        segmentationPropertyType, occurrences);
            default:
                throw new IllegalArgumentException("segmentation type " + segmentationPropertyType
                        + " is not supported");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SegmentationProperty that = (SegmentationProperty) o;

        //noinspection SimplifiableIfStatement,SimplifiableIfStatement
        if (propertyType != that.propertyType) return false;
        // key, intervalSeconds and occurrences are dereferenced directly, so equals and hashCode
        // expect them to be non-null; only value is null-checked.
        if (!key.equals(that.key)) return false;
        if (!(value != null ? value.equals(that.value) : that.value == null)) return false;
        if (operator != that.operator) return false;
        if (!intervalSeconds.equals(that.intervalSeconds)) return false;

        return occurrences.equals(that.occurrences);
    }

    @Override
    public int hashCode() {
        // Mixes the same six fields that equals compares, so equal properties give equal hashes; a
        // null value contributes 0.
        int result = key.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + operator.hashCode();
        result = 31 * result + intervalSeconds.hashCode();
        result = 31 * result + propertyType;
        result = 31 * result + occurrences.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SegmentationProperty{" +
                "key='" + key + '\'' +
                ", value=" + value +
                ", operator=" + operator +
                ", intervalSeconds=" + PlotHelpers.optionToString(intervalSeconds) +
                ", segmentationPropertyType=" + propertyType +
                ", occurrences=" + PlotHelpers.optionToString(occurrences) +
                '}';
    }

    /**
     * Type 3 with key "age" yields "i_age". A propertyType outside 1 to 6, which create rejects
     * but the constructor accepts, throws ArrayIndexOutOfBoundsException here.
     */
    public String getPrefixedKey() {
        return prefixes[propertyType - 1] + key;
    }
}
