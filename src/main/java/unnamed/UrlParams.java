package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class UrlParams {
    /**
     * stripParams cuts the URL at the earliest of these names.
     */
    private static final String[] PARAM_NAMES = {";line=",
            ";windowStartY=", ";mediaTime=", ";shuffled=",
            ";paused=", ";background=", ";SONGTITLE=",
            ";textValue=", ";selectedColumn=", ";catalogVariable=",
    };

    /**
     * Returns the input string escaped for use in a URL.  The returned
     * string is guaranteed to be composed entirely of characters that are
     * allowed to appear unescaped in a URL-parameter.
     */
    public static String escapeUrl(String token) throws IOException {
        // If nothing needs to be escaped, return immediately.
        for (int i = 0; i < token.length(); ++i) {
            char c = token.charAt(i);
            if (!CharClass.isAlphanumeric(c) && "-_.~".indexOf(c) == -1) {
                byte[] utf8 = token.getBytes("UTF-8");
                StringBuffer escaped = new StringBuffer();
                for (int j = 0; j < utf8.length; ++j) {
                    // Certain characters do not need to be escaped.
                    char b = (char) utf8[j];
                    if (CharClass.isAlphanumeric(b) || "-_.~".indexOf(b) != -1) {
                        escaped.append(b);
                    } else {
                        escaped.append('%');
                        escaped.append("0123456789abcdef".charAt((b >> 4) & 0xF));
                        escaped.append("0123456789abcdef".charAt((b >> 0) & 0xF));
                    }
                }
                return escaped.toString();
            }
        }
        return token;
    }

    /**
     * Returns a string that is functionally unescaped from a URL parameter
     * string.  Pairs of hexadecimal digits following a "%" sign are
     * decoded to a single byte. Invalid escape sequences are preserved
     * as-is.
     */
    public static String unescapeUrl(String token) throws IOException {
        // Fast path: no escaping.
        if (token.indexOf('%') == -1)
            return token;

        // Get UTF-8 bytes and decode escape sequences in-place.
        byte[] utf8 = token.getBytes("UTF-8");
        // w never passes r, so the decode can write into the same array it reads from.
        int r = 0, w = 0;
        while (r < utf8.length) {
            utf8[w] = utf8[r];
            // Both hex digits must be present. "%41" becomes "A", while a trailing "%4" is kept as
            // it is.
            if (r + 2 < utf8.length && utf8[r] == '%') {
                int high = "0123456789abcdef".indexOf(Character.toLowerCase((char) utf8[r + 1]));
                int low = "0123456789abcdef".indexOf(Character.toLowerCase((char) utf8[r + 2]));
                if (high != -1 && low != -1) {
                    utf8[w] = (byte) ((high << 4) | low);
                    r += 2;
                }
            }
            ++r;
            ++w;
        }

        // Decode UTF-8 byte stream.
        return new String(utf8, 0, w, "UTF-8");
    }

    /**
     * Escape all the tokens and join them with ";" into a single string.
     */
    public static String joinEscaped(String[] params) throws IOException {
        return joinEscapedFrom(params, 0);
    }

    /**
     * A start at or past the end gives "". For example, ["a","b c"] from 1 gives "b%20c".
     */
    public static String joinEscapedFrom(String[] params, int start) throws IOException {
        if (params.length <= start)
            return "";
        StringBuffer paramString = new StringBuffer();
        for (int i = start; i < params.length - 1; ++i) {
            paramString.append(escapeUrl(params[i]));
            paramString.append(";");
        }
        paramString.append(escapeUrl(params[params.length - 1]));
        return paramString.toString();
    }

    /**
     * Returns an unescaped string value for the named parameter, or the
     * <code>defVal</code> if the parameter is not found.
     */
    public static String getParamString(String url, String paramName, String defVal) throws IOException {
        // Takes the first match anywhere in the URL.
        int startPos = url.indexOf(paramName);
        if (startPos == -1)
            return defVal;

        int start = startPos + paramName.length();
        // Searching from startPos + 1 skips the name's own leading ';'. For example, ";line=" in
        // "X:a;line=3;paused=1" gives "3".
        int end = url.indexOf(";", startPos + 1);
        String content = end == -1 ? url.substring(start) : url.substring(start, end);
        return unescapeUrl(content);
    }

    /**
     * Returns a decimal integer value for the named parameter, or the
     * <code>defVal</code> if the parameter is not found.
     */
    public static int getParamInt(String url, String paramName, int defVal) {
        int startPos = url.indexOf(paramName);
        if (startPos == -1)
            return defVal;

        int start = startPos + paramName.length();
        int end = url.indexOf(";", startPos + 1);
        String intString = end == -1 ? url.substring(start) : url.substring(start, end);
        // A value that is not a number throws NumberFormatException.
        return Integer.parseInt(intString);
    }

    /**
     * Returns a decimal integer value for the named parameter, or the
     * <code>defVal</code> if the parameter is not found.
     */
    public static long getParamLong(String url, String paramName, long defVal) {
        int startPos = url.indexOf(paramName);
        if (startPos == -1)
            return defVal;

        int start = startPos + paramName.length();
        int end = url.indexOf(";", startPos + 1);
        String intString = end == -1 ? url.substring(start) : url.substring(start, end);
        return Long.parseLong(intString);
    }

    public static String[] splitTokens(String data) throws IOException {
        return splitParams(null, data);
    }

    /**
     * Split a string into a given number of parameters.  If
     * numParams is greater than zero and there are more tokens,
     * the trailing tokens are escaped and joined into the last
     * parameter.  If the string has fewer than numParams
     * parameters, throw an IOException.
     */
    public static String[] getParams(String fname, String data, int numParams)
            throws IOException {
        // A numParams of 0 or less means no limit. For example, "a;b;c" with 2 gives ["a", "b;c"],
        // with b and c re-escaped.
        String retval[] = splitParams(fname, data);
        if (retval.length < numParams)
            throw new IOException("getParams received only " + retval.length
                    + " of " + numParams + " tokens");
        if (numParams <= 0 || retval.length <= numParams)
            return retval;
        String[] truncated = new String[numParams];
        for (int i = 0; i < truncated.length - 1; ++i)
            truncated[i] = retval[i];
        StringBuffer params = new StringBuffer();
        for (int i = truncated.length - 1; i < retval.length - 1; ++i) {
            params.append(escapeUrl(retval[i]));
            params.append(";");
        }
        params.append(escapeUrl(retval[retval.length - 1]));
        truncated[truncated.length - 1] = params.toString();
        return truncated;
    }

    public static String getScheme(String data) {
        int fnameLength;
        if ((fnameLength = data.indexOf(":")) >= 0)
            return data.substring(0, fnameLength);
        else
            return null;
    }

    public static boolean isAbsolute(String url) {
        String scheme = getScheme(url);
        // Absolute means the scheme's colon is followed by "//".
        return scheme != null && url.startsWith("//", scheme.length() + 1);
    }

    public static String toAbsolute(String url) {
        return "http://" + url;
    }

    /**
     * Truncate a URL token to exclude the parameters.
     */
    public static String stripParams(String data) {
        int cutPosition = data.length();
        for (int i = 0; i < PARAM_NAMES.length; ++i) {
            int trialPosition;
            if ((trialPosition = data.indexOf(PARAM_NAMES[i])) != -1) {
                if (trialPosition < cutPosition)
                    cutPosition = trialPosition;
            }
        }
        return data.substring(0, cutPosition);
    }

    /**
     * Split a string into parameters.  With a scheme, the scheme and the
     * standard parameters are removed first.
     */
    private static String[] splitParams(String scheme, String data) throws IOException {
        // Only the scheme's length is used: that many characters plus the colon are dropped.
        if (scheme != null)
            data = stripParams(data.substring(scheme.length() + ":".length()));
        Vector params = new Vector();
        int pos;
        // Each step moves past one token and its ';'. "" gives one empty token and "a;" gives
        // ["a", ""]. Unescaping happens after the split, so "%3b" stays inside its token.
        for (pos = 0; data.indexOf(";", pos) >= 0; pos += 1 + data.substring(pos, data.indexOf(";", pos)).length()) {
            params.addElement(data.substring(pos, data.indexOf(";", pos)));
        }
        params.addElement(data.substring(pos));
        String[] retval = new String[params.size()];
        for (int i = 0; i < retval.length; ++i) {
            retval[i] = unescapeUrl((String) params.elementAt(i));
        }
        return retval;
    }
}
