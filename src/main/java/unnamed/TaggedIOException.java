/*
 * IOException whose message is the wrapped exception's toString, or empty for null, plus a
 * caller-supplied tag.
 */
package unnamed;

import java.io.IOException;

public final class TaggedIOException extends IOException {
    public final String tag;

    public TaggedIOException(Exception e, String tag) {
        super(e != null ? e.toString() : "");
        this.tag = tag;
    }
}
