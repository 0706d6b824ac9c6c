package lite.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Lite$ProtoSelect extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int DATA_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int PROTOCOL_FIELD_NUMBER = 1;
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private String protocol_ = "";
    private ByteString data_ = ByteString.EMPTY;
    private static final Lite$ProtoSelect DEFAULT_INSTANCE = new Lite$ProtoSelect();

    static {
        GeneratedMessageLite.registerDefaultInstance(Lite$ProtoSelect.class, DEFAULT_INSTANCE);
    }

    private Lite$ProtoSelect() {
    }

    public static Lite$ProtoSelect getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Lite$ProtoSelect defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public boolean hasProtocol() {
        return (this.bitField0_ & 1) != 0;
    }

    public String getProtocol() {
        return this.protocol_;
    }

    public ByteString getProtocolBytes() {
        return ByteString.copyFromUtf8(this.protocol_);
    }

    private void setProtocol(String protocol) {
        protocol.getClass();
        this.bitField0_ |= 1;
        this.protocol_ = protocol;
    }

    private void setProtocolBytes(ByteString value) {
        this.protocol_ = value.toStringUtf8();
        this.bitField0_ |= 1;
    }

    private void clearProtocol() {
        this.bitField0_ &= -2;
        this.protocol_ = getDefaultInstance().getProtocol();
    }

    public boolean hasData() {
        return (this.bitField0_ & 2) != 0;
    }

    public ByteString getData() {
        return this.data_;
    }

    private void setData(ByteString value) {
        value.getClass();
        this.bitField0_ |= 2;
        this.data_ = value;
    }

    private void clearData() {
        this.bitField0_ &= -3;
        this.data_ = getDefaultInstance().getData();
    }

    public static ProtoSelectBuilder newBuilder() {
        return (ProtoSelectBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ProtoSelectBuilder newBuilder(Lite$ProtoSelect prototype) {
        return (ProtoSelectBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Lite$ProtoSelect parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Lite$ProtoSelect parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Lite$ProtoSelect parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Lite$ProtoSelect parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Lite$ProtoSelect parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Lite$ProtoSelect parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Lite$ProtoSelect parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Lite$ProtoSelect parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Lite$ProtoSelect parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Lite$ProtoSelect parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Lite$ProtoSelect parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Lite$ProtoSelect parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Lite$ProtoSelect) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static void applyDefaultProtocol(Lite$ProtoSelect instance) {
        instance.setProtocol("/lite/swap/1.0.0");
    }

    public static void applyData(Lite$ProtoSelect instance, ByteString data) {
        instance.setData(data);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0: // read memoized initialization state
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1: // store memoized initialization state
                this.memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                return null;
            case 2: { // message schema
                Object[] fields = {"bitField0_", "protocol_", "data_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1508\0\u0002\u150a\u0001", fields);
            }
            case 3:
                return new Lite$ProtoSelect();
            case 4:
                return new ProtoSelectBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (Lite$ProtoSelect.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                throw new UnsupportedOperationException();
        }
    }
}
