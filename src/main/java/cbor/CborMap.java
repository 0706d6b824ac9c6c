/*
 * Holds a sorted map of CBOR values and encodes it as a CBOR map. encode writes a major-type-5
 * head with the entry count, then each key followed by its value, in the map's sorted order. Under
 * natural ordering, keys of different wrapper classes throw ClassCastException from the casts in
 * compareTo. Equality and the hash come from the map's entries.
 */
package cbor;

import app.core.AbstractFrame;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public final class CborMap extends AbstractFrame implements CborEncodable {
    public final SortedMap<CborEncodable, CborEncodable> map;

    /**
     * The given map is kept by reference, so later changes to it change what encode writes.
     */
    public CborMap(TreeMap<CborEncodable, CborEncodable> map) {
        this.map = map;
    }

    @Override
    public void encode(CborWriter writer) {
        var map = this.map;
        try {
            var len = map.size();
            if(len < 0) throw new IllegalArgumentException("Invalid length of map!");
            writer.writeHead(
                    160, // major type 5: map
                    len
            );
            // Each key is written right before its value, which is the pairing a CBOR map reader
            // expects after the head.
            for (var entry : map.entrySet()) {
                entry.getKey().encode(writer);
                entry.getValue().encode(writer);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || CborMap.class != o.getClass()) {
            return false;
        }
        var other = (CborMap) o;
        return Objects.equals(map, other.map);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + map.hashCode(), and the class hash is then
        // mixed in.
        return Arrays.hashCode(new Object[]{map}) * 31 + CborMap.class.hashCode();
    }

    @Override
    public String toString() {
        var builder = new StringBuilder();
        AbstractFrame.appendClassName(CborMap.class, builder, "[");
        builder.append("g").append("=").append(map);
        return builder.append("]").toString();
    }
}
