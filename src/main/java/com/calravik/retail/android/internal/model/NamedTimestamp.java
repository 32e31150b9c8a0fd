/*
 * Pairs a name with a long value and gives the pair value equality. A null name is allowed and
 * matches only another null name.
 */
package com.calravik.retail.android.internal.model;

public class NamedTimestamp {

    public NamedTimestamp(final String name, final long version) {
        this.name = name;
        this.version = version;
    }

    public final String name;

    public final long version;

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        final NamedTimestamp namedTimestamp = (NamedTimestamp) o;

        // The cheap long comparison runs before the string comparison.
        if(this.version != namedTimestamp.version) {
            return false;
        }
        return this.name != null ? this.name.equals(namedTimestamp.name) : namedTimestamp.name == null;
    }

    @Override
    public int hashCode() {
        int result = this.name != null ? this.name.hashCode() : 0;
        // The 64-bit version is folded to an int by XOR-ing its high and low 32 bits.
        result = 31 * result + (int) (this.version ^ (this.version >>> 32));
        return result;
    }
}
