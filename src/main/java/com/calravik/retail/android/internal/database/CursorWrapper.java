/*
 * Wraps an Android Cursor with a map from column name to index, built from the names given at
 * construction, so callers read fields by name. mapRows walks every row through a RowMapper and
 * closes the cursor in a finally block, so a wrapper serves a single pass.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CursorWrapper {
    public final Cursor cursor;
    public final Map<String, Integer> columnIndices;

    public <T> ArrayList<T> mapRows(RowMapper<? extends T> mapper) {
        ArrayList<T> result = null;

        try {
            if (!cursor.moveToFirst()) {
                // An empty result gives an empty list, never null.
                return new ArrayList<>(0);
            }

            result = new ArrayList<>();
            do {
                // The mapper receives this wrapper positioned on the current row and should read
                // only; moving the cursor would skip or repeat rows.
                T row = mapper.mapRow(this);
                result.add(row);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        return result;
    }

    public final int columnIndex(final String column) {
        Integer index = columnIndices.get(column);

        if (index == null) {
            // Unknown names throw instead of yielding -1, so a typo fails loudly at the read.
            throw new IllegalArgumentException("Unable to find column: " + column);
        }

        return index;
    }

    /**
     * Returns defaultValue when the column holds SQL NULL, since getDouble would otherwise read NULL as 0.
     */
    public double getDouble(final String column, final double defaultValue) {
        if (cursor.isNull(columnIndex(column))) {
            return defaultValue;
        } else {
            return cursor.getDouble(columnIndex(column));
        }
    }

    public CursorWrapper(final String[] columnNames, final Cursor cursor) {
        PlotHelpers.requireNonNull(columnNames);
        PlotHelpers.requireNonNull(cursor);

        columnIndices = new HashMap<>(columnNames.length);
        // The index comes from the array position, not from the cursor, so columnNames must follow
        // the query's result order; e.g. {"id", "name"} maps name to 1.
        for (int i = 0; i < columnNames.length; i++) {
            columnIndices.put(columnNames[i], i);
        }

        this.cursor = cursor;
    }

    public interface RowMapper<T> {
        T mapRow(final CursorWrapper cursor);
    }
}
