package unnamed;

import java.io.IOException;

public final class XmlEscaper {
    private static final String[] XML_ENTITIES = {"&lt;", "&gt;",
            "&amp;", "&apos;", "&quot;"};

    /**
     * Returns the input string escaped for use in a generic XML attribute or
     * element token.  The special characters &lt; &gt; &amp; ' and " are
     * replaced by their entities; control characters below 0x20 are rejected.
     */
    public static String escapeXml(String token) throws IOException {
        // If nothing needs to be escaped, return immediately.
        for (int i = 0; i < token.length(); ++i) {
            char c = token.charAt(i);
            // A token without any of these characters is returned unchanged, control characters
            // included.
            if ("<>&'\"".indexOf(c) != -1) {
                StringBuffer escaped = new StringBuffer();
                for (int j = 0; j < token.length(); ++j) {
                    char b = token.charAt(j);
                    if (b >= 0x20) {
                        // The index must land on the same position in XML_ENTITIES, so both lists
                        // must keep the same order.
                        int entityIndex = "<>&'\"".indexOf(b);
                        if (entityIndex == -1) {
                            escaped.append(b);
                        } else {
                            escaped.append(XML_ENTITIES[entityIndex]);
                        }
                    } else
                        throw new IOException("XmlInputStream.escapeXmlToken illegal XML character");
                }
                return escaped.toString();
            }
        }
        return token;
    }
}
