// Stand-in for the protobuf runtime's OrBuilder under its shrunk name: protobuf-javalite's MessageLiteOrBuilder.
package com.google.protobuf;

public interface n2_2 extends MessageLiteOrBuilder {
}
