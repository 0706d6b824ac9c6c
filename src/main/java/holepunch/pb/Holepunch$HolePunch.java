package holepunch.pb;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import dcutr.HolePunchType;

import lite.pb.MessageBuilder;

import java.util.List;

/**
 * Hole-punching message: required type (CONNECT or SYNC) and repeated observed addresses.
 */
public final class Holepunch$HolePunch extends GeneratedMessageLite {
    private static volatile Parser PARSER = null;
    private int bitField0_;
    private int type_ = 100;
    private Internal.ProtobufList<ByteString> obsAddrs_ = GeneratedMessageLite.emptyProtobufList();
    private byte memoizedIsInitialized = 2;
    private static final Holepunch$HolePunch DEFAULT_INSTANCE = new Holepunch$HolePunch();

    static {
        GeneratedMessageLite.registerDefaultInstance(Holepunch$HolePunch.class, DEFAULT_INSTANCE);
    }

    private Holepunch$HolePunch() {
    }

    public HolePunchType getType() {
        HolePunchType type = HolePunchType.forNumber(type_);
        return type == null ? HolePunchType.CONNECT : type;
    }

    public List<ByteString> getObsAddrsList() {
        return obsAddrs_;
    }

    public static void setTypeOf(Holepunch$HolePunch instance, HolePunchType value) {
        instance.type_ = value.getNumber();
        instance.bitField0_ |= 1;
    }

    public static void addObsAddrTo(Holepunch$HolePunch instance, ByteString value) {
        value.getClass();
        if (!instance.obsAddrs_.isModifiable()) {
            instance.obsAddrs_ = GeneratedMessageLite.mutableCopy(instance.obsAddrs_);
        }
        instance.obsAddrs_.add(value);
    }

    public static MessageBuilder newBuilder() {
        return (MessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Holepunch$HolePunch parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (Holepunch$HolePunch) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0: // read memoized initialization state
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1: // store memoized initialization state
                this.memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                return null;
            case 2: { // message schema: required closed enum type = 1, repeated bytes obsAddrs = 2
                Object[] fields = {"bitField0_", "type_", HolePunchType.internalGetVerifier(), "obsAddrs_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\u0001\u0001\u0001\u1d0c\0\u0002\u001c", fields);
            }
            case 3:
                return new Holepunch$HolePunch();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (Holepunch$HolePunch.class) {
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
