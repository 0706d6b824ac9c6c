package com.google.protobuf;

/**
 * The OrBuilder interface of the project's lite messages.
 */
public interface n2_2 extends MessageLiteOrBuilder {
}
