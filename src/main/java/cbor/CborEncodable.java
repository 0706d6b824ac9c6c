/*
 * This is the common contract for values that write their own CBOR encoding to a CborWriter.
 */
package cbor;

public interface CborEncodable {
    void encode(CborWriter writer);
}
