/*
 * Wraps a token byte array and compares by content. Two TokenFrames are equal when their arrays
 * hold the same bytes, and hashCode comes from those bytes, so equal frames hash alike.
 */
package app.quic;

import app.core.AbstractFrame;
import java.util.Arrays;

public final class TokenFrame extends AbstractFrame {
    public final byte[] token;

    public TokenFrame(byte[] token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object obj) {
        // Because the class is final, the pattern match accepts only TokenFrames, and null fails
        // it.
        return obj instanceof TokenFrame that && Arrays.equals(this.token, that.token);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(token);
        return result;
    }

    @Override
    public String toString() {
        Object[] values = { token };
        String[] names = "g".isEmpty()? new String[0] : "g".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(TokenFrame.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
