/*
 * Checks the bytes that CborLong, CborBytes, CborString and CborMap write through a CborWriter,
 * and the order their compareTo gives. The hex helper encodes an item into a memory buffer and
 * formats it as lowercase hex, so each expectation reads as the encoded bytes.
 */
package cbor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CborTest {

    private static String hex(CborEncodable item) {
        var out = new ByteArrayOutputStream();
        item.encode(new CborWriter(out));
        return HexFormat.of().formatHex(out.toByteArray());
    }

    @Test
    void itemsWriteRfc8949Bytes() {
        assertEquals("00", hex(new CborLong(0)));
        assertEquals("1818", hex(new CborLong(24)));
        assertEquals("1903e8", hex(new CborLong(1000)));
        assertEquals("1a000f4240", hex(new CborLong(1000000)));
        assertEquals("1b000000e8d4a51000", hex(new CborLong(1000000000000L)));
        // -100 is written as major type 1 with argument 99 (0x63); an argument above 23 needs one
        // following byte, hence the head 0x38.
        assertEquals("3863", hex(new CborLong(-100)));
        assertEquals("3b7fffffffffffffff", hex(new CborLong(Long.MIN_VALUE)));
        assertEquals("4401020304", hex(new CborBytes(new byte[]{1, 2, 3, 4})));
        assertEquals("40", hex(new CborBytes(null)));
        assertEquals("62c3bc", hex(new CborString("ü")));
        assertEquals("60", hex(new CborString(null)));
        var map = new TreeMap<CborEncodable, CborEncodable>();
        map.put(new CborLong(3), new CborLong(4));
        map.put(new CborLong(1), new CborLong(2));
        // The TreeMap was filled with key 3 before key 1, yet the keys come out 1 then 3, as
        // compareTo orders them.
        assertEquals("a201020304", hex(new CborMap(map)));
    }

    @Test
    void itemsOrderAsCompareToSays() {
        // A shorter item sorts first whatever its content, so "b" precedes "aa"; equal lengths
        // then compare bytes unsigned, so 0xff is above 1.
        assertTrue(new CborString("b").compareTo(new CborString("aa")) < 0);
        assertTrue(new CborBytes(new byte[]{1}).compareTo(new CborBytes(new byte[]{0, 0})) < 0);
        assertTrue(new CborBytes(new byte[]{(byte) 0xff}).compareTo(new CborBytes(new byte[]{1})) > 0);
        assertTrue(new CborLong(-1).compareTo(new CborLong(0)) < 0);
    }
}
