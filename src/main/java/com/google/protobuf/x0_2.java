package com.google.protobuf;

/**
 * Builder base of the project's lite messages: d() copies on write, h is the message being built, b() builds.
 */
public class x0_2 extends GeneratedMessageLite.Builder {
    public GeneratedMessageLite h;

    public x0_2(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
        h = instance;
    }

    public final void d() {
        copyOnWrite();
        h = instance;
    }

    public final GeneratedMessageLite b() {
        return (GeneratedMessageLite) build();
    }
}
