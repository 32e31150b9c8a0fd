/*
 * Comparison operators for segmentation rules, each identified by a fixed number from 1 to 8,
 * which SegmentationProperty.create matches to pick the operator.
 */
package com.calravik.retail.android.internal.model;

public enum SegmentationOperator {
    EQ_SEGMENTATION_OPERATOR(1),
    NE_SEGMENTATION_OPERATOR(2),
    CONTAINS_SEGMENTATION_OPERATOR(3),
    N_CONTAINS_SEGMENTATION_OPERATOR(4),
    GT_SEGMENTATION_OPERATOR(5),
    GE_SEGMENTATION_OPERATOR(6),
    LT_SEGMENTATION_OPERATOR(7),
    LE_SEGMENTATION_OPERATOR(8);

    // numeric value by which the operator is identified
    public final int databaseValue;

    SegmentationOperator(int databaseValue) {
        this.databaseValue = databaseValue;
    }

    @Override
    public String toString() {
        // Prints only the number, so GT_SEGMENTATION_OPERATOR shows as databaseValue=5.
        return "SegmentationOperator{databaseValue=" + databaseValue + "}";
    }
}
