/*
 * Builder whose message starts as the Lite$ProtoSelect default instance.
 */
package lite.pb;

public final class ProtoSelectBuilder extends MessageBuilder {
    public ProtoSelectBuilder() {
        super(Lite$ProtoSelect.getDefaultInstance());
    }
}
