// Stand-in for the protobuf runtime's builder base under its shrunk name: hands on to protobuf-javalite
// (d() copies on write, h is the message being built, b() builds).
package com.google.protobuf;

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
