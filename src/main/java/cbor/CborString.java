/*
 * Wraps a Java string as a CBOR text string. encode converts the text to UTF-8 and writes a
 * major-type-3 head with the byte count, followed by those bytes. Instances order by string length
 * and then lexicographically, and they are equal when their texts are equal.
 */
package cbor;

import app.core.AbstractFrame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class CborString extends AbstractFrame implements CborEncodable, Comparable {
    public final String text;

    public CborString(String text) {
        this.text = text;
    }

    @Override
    public void encode(CborWriter writer) {
        try {
            // The head carries the UTF-8 byte count, not the char count: "é" is one char but two
            // bytes, so its length is 2. A null text is written as an empty string.
            var bytes = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            var len = bytes == null ? 0 : bytes.length;
            writer.writeHead(
                    96, // major type 3: text string
                    len
            );
            for (int i = 0; i < len; i++) {
                writer.out.write(bytes[i]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int compareTo(Object o) {
        var other = (CborString) o;
        // This length is the UTF-16 char count, so "zz" sorts before "abc" because 2 - 3 = -1.
        // Both texts must be non-null.
        var thisLen = text.length();
        var otherLen = other.text.length();
        if (thisLen == otherLen) {
            return text.compareTo(other.text);
        }
        return thisLen - otherLen;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || CborString.class != o.getClass()) {
            return false;
        }
        var other = (CborString) o;
        return text.equals(other.text);
    }

    @Override
    public int hashCode() {
        // A null text still hashes here, since the array element contributes 0.
        return Arrays.hashCode(new Object[]{text}) * 31 + CborString.class.hashCode();
    }

    @Override
    public String toString() {
        return AbstractFrame.appendAndBuild(new StringBuilder("CborString{\""), text, "\"}");
    }
}
