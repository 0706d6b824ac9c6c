package lite.pb;

import com.google.protobuf.GeneratedMessageLite;

/**
 * The builder of the generated messages: the runtime's copyOnWrite and the message being built,
 * which it keeps protected, for the callers that set the fields.
 */
public class MessageBuilder extends GeneratedMessageLite.Builder {
    public GeneratedMessageLite message;

    public MessageBuilder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
        message = instance;
    }

    public final void ensureMutable() {
        copyOnWrite();
        message = instance;
    }
}
