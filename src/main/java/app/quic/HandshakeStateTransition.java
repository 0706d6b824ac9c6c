/*
 * Maps a SenderState to one no earlier than a target chosen by kind, so applying it never moves a
 * state backwards.
 */
package app.quic;

import java.util.function.UnaryOperator;

public final class HandshakeStateTransition implements UnaryOperator {
    public final int kind;

    public HandshakeStateTransition(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object obj) {
        SenderState confirmed = SenderState.Confirmed;
        switch (this.kind) {
            // Kinds 0 and default raise any state before Confirmed to Confirmed and return later
            // states unchanged.
            case 0:
                SenderState state = (SenderState) obj;
                return !state.isBefore(confirmed) ? state : confirmed;
            // Kind 1 lifts to HasAppKeys and kind 2 to HasHandshakeKeys; a state that is not
            // before the target is returned as is.
            case 1:
                SenderState state2 = (SenderState) obj;
                SenderState hasAppKeys = SenderState.HasAppKeys;
                return state2.isBefore(hasAppKeys) ? hasAppKeys : state2;
            case 2:
                SenderState state3 = (SenderState) obj;
                SenderState hasHandshakeKeys = SenderState.HasHandshakeKeys;
                return state3.isBefore(hasHandshakeKeys) ? hasHandshakeKeys : state3;
            default:
                SenderState state4 = (SenderState) obj;
                return !state4.isBefore(confirmed) ? state4 : confirmed;
        }
    }
}
