package c5;

import com.google.protobuf.x0_2;

import lite.pb.Lite$ProtoSelect;

public final class ProtoSelectBuilder extends x0_2 {
    public ProtoSelectBuilder() {
        super(Lite$ProtoSelect.getDefaultInstance());
    }
}
