/**
 * Parses a URL string into scheme, user, password, host, port, authority, path, query and
 * fragment, and can resolve it against a base Url. Only socket, http and ftp are taken as schemes,
 * so any other "name:" text is parsed as a path. The constructor trims the text, finds the scheme,
 * copies the base fields when the base applies and splits off the fragment. parseInto then splits
 * out authority, path and query, merges them with the copied values and writes every field back.
 * The static helpers percent-encode and decode text, strip prefixes, queries and fragments, and
 * normalize a URL by parsing it and rebuilding it with buildString.
 */
public final class Url {
    public String username;
    public String scheme;
    public String authority;
    public String path;
    public String query;
    public String fragment;
    public String password;
    public String host;
    public String pathAndQuery;
    public int port;

    public Url(String url) {
        this(null, url);
    }

    Url(Url baseUrl, String url) {
        // -1 marks that no port was given; parseInto keeps it unless the authority names one.
        this.port = -1;
        int length = url.length();
        // Characters at or below space are trimmed from both ends, so start and length bound the
        // part that is parsed.
        while (length > 0 && url.charAt(length - 1) <= ' ') {
            length--;
        }
        int start = 0;
        while (start < length && url.charAt(start) <= ' ') {
            start++;
        }

        // A reference that begins with '#' holds only a fragment, so the scheme search is skipped.
        boolean hasFragmentAtStart = start < url.length() && url.charAt(start) == '#';
        String scheme = null;
        int parsedEnd = start;

        if (!hasFragmentAtStart) {
            int pos = start;
            while (pos < length) {
                char ch = url.charAt(pos);

                if (ch == '/') {
                    break;
                }

                if (ch == ':') {
                    scheme = url.substring(start, pos).toLowerCase();
                    if ("socket".equals(scheme) || "http".equals(scheme) || "ftp".equals(scheme)) {
                        parsedEnd = pos + 1;
                    } else {
                        scheme = null;
                    }
                    break;
                }

                pos++;
            }
        }

        this.scheme = scheme;
        boolean useBase = false;
        // The base applies when the reference has no scheme or has the same one. If
        // Cp1251Text.startsWithSlash accepts the base path, the scheme is cleared, so even
        // "http:x" is resolved against an http base. Every field is then copied from the base for
        // parseInto to overwrite.
        if (baseUrl != null && (scheme == null || scheme.equals(baseUrl.scheme))) {
            if (baseUrl.path != null && Cp1251Text.startsWithSlash(baseUrl.path)) {
                scheme = null;
            }
            if (scheme == null) {
                this.scheme = baseUrl.scheme;
                this.authority = baseUrl.authority;
                this.username = baseUrl.username;
                this.password = baseUrl.password;
                this.host = baseUrl.host;
                this.port = baseUrl.port;
                this.pathAndQuery = baseUrl.pathAndQuery;
                this.path = baseUrl.path;
                useBase = true;
            }
        }

        // The fragment excludes the '#'. It is searched only after the scheme, and pathEnd becomes
        // the end of the range that parseInto reads.
        int fragmentIndex = url.indexOf('#', parsedEnd);
        int pathEnd = length;
        if (fragmentIndex >= 0) {
            this.fragment = url.substring(fragmentIndex + 1, length);
            pathEnd = fragmentIndex;
        }

        if (useBase && parsedEnd == pathEnd) {
            this.query = baseUrl.query;
            if (this.fragment == null) {
                this.fragment = baseUrl.fragment;
            }
        }

        parseInto(this, url, parsedEnd, pathEnd);
    }

    /**
     * When verbatimAuthority is true, the stored authority is written as typed, including user
     * info and port. When it is false, only the host is written, plus the port if it is above 0.
     * Path, query and fragment follow in that order.
     */
    static String buildString(Url url, boolean verbatimAuthority) {
        StringBuffer buffer = new StringBuffer();

        if (url.scheme != null) {
            buffer.append(url.scheme);
            buffer.append(':');
        }

        if (url.authority != null && url.authority.length() > 0 && verbatimAuthority) {
            buffer.append("//");
            buffer.append(url.authority);
        } else if (url.host != null && url.host.length() > 0 && !verbatimAuthority) {
            buffer.append("//");
            buffer.append(url.host);
            if (url.port > 0) {
                buffer.append(':');
                buffer.append(url.port);
            }
        }

        if (url.path != null) {
            buffer.append(url.path);
        }
        if (url.query != null) {
            buffer.append('?');
            buffer.append(url.query);
        }
        if (url.fragment != null) {
            buffer.append('#');
            buffer.append(url.fragment);
        }

        return buffer.toString();
    }

    public static String stripProtocolAndWww(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
        } else if (url.startsWith("socket://")) {
            url = url.substring(9);
        }

        if (url.startsWith("www.")) {
            url = url.substring(4);
        }

        return url;
    }

    /**
     * A null value returns null. Characters above 127 go out as UTF-8 percent escapes. For "a b",
     * setting escapeReserved gives "a+b" and clearing it gives "a%20b".
     */
    public static String encode(String value, boolean escapeReserved) {
        if (value == null) {
            return value;
        }

        StringBuffer buffer = new StringBuffer(value.length());
        int index = 0;

        while (index < value.length()) {
            char ch = value.charAt(index);
            // ASCII is kept except for '%' and characters at or below space. Space becomes '+' and
            // "&=?#:+" are escaped only when escapeReserved is set. Otherwise space becomes "%20".
            if (ch <= 127) {
                if (escapeReserved && ch == ' ') {
                    buffer.append('+');
                    index++;
                    continue;
                }

                if (ch == '%' || ch <= ' ') {
                    appendPercentByte(buffer, ch);
                    index++;
                    continue;
                }

                if (escapeReserved && "&=?#:+".indexOf(ch) >= 0) {
                    appendPercentByte(buffer, ch);
                    index++;
                    continue;
                }

                buffer.append(ch);
            } else {
                appendEncodedChar(buffer, ch);
            }
            index++;
        }

        return buffer.toString();
    }

    /**
     * Each escape is read as a UTF-8 lead byte, whose value decides how many further "%XX" groups
     * follow. Their positions are taken at fixed offsets: the trailing hex pairs start at index+4,
     * index+7 and index+10. The index then jumps past the whole sequence.
     */
    public static String decode(String value, boolean decodePlusAsSpace, boolean useAppDecoder) {
        if (value == null) {
            return value;
        }

        StringBuffer buffer = new StringBuffer(value.length());
        int index = 0;

        try {
            while (index < value.length()) {
                char ch = value.charAt(index);
                if (ch == '%') {
                    // Example: "%C3%A9" takes the two-byte branch. That gives (0xC3 & 31) << 6 |
                    // 0x29 = 233, which is 'é'. Any malformed hex digit or incomplete escape returns
                    // the input unchanged.
                    int decodedChar = Integer.parseInt(value.substring(index + 1, index + 3), 16);
                    // A decoded value below space keeps the '%' as a literal, and the two hex
                    // digits are then copied as ordinary characters, so "%0A" stays "%0A".
                    if (decodedChar < ' ') {
                        buffer.append(ch);
                    } else if (decodedChar <= 127) {
                        buffer.append((char) decodedChar);
                        index += 2;
                    } else if (decodedChar <= 223) {
                        int trailing1 = 63 & Integer.parseInt(value.substring(index + 4, index + 6), 16);
                        buffer.append((char) ((decodedChar & 31) << 6 | trailing1));
                        index += 5;
                    } else if (decodedChar <= 239) {
                        int trailing1 = 63 & Integer.parseInt(value.substring(index + 4, index + 6), 16);
                        int trailing2 = 63 & Integer.parseInt(value.substring(index + 7, index + 9), 16);
                        buffer.append((char) ((decodedChar & 15) << 12 | trailing1 << 6 | trailing2));
                        index += 8;
                    } else if (decodedChar <= 247) {
                        int trailing1 = 63 & Integer.parseInt(value.substring(index + 4, index + 6), 16);
                        int trailing2 = 63 & Integer.parseInt(value.substring(index + 7, index + 9), 16);
                        int trailing3 = 63 & Integer.parseInt(value.substring(index + 10, index + 12), 16);
                        int codePoint = (decodedChar & 7) << 18 | trailing1 << 12 | trailing2 << 6 | trailing3;
                        // Above 0xFFFF, so it is written as a surrogate pair.
                        buffer.append((char) (0xD7C0 + (codePoint >> 10))).append((char) (0xDC00 | codePoint & 0x3FF));
                        index += 11;
                    }
                } else {
                    buffer.append(ch);
                }
                index++;
            }
        } catch (RuntimeException e) {
            return value;
        }

        return buffer.toString();
    }

    // Splits source[startIndex, endIndex) into authority, path and query, resolving against the values already in url.
    private static void parseInto(Url url, String source, int startIndex, int endIndex) {
        // The locals start from the fields the constructor already set, which are either the base
        // values or the defaults. Any part missing from the reference therefore keeps its
        // inherited value.
        String authority = url.authority;
        String username = url.username;
        String password = url.password;
        String host = url.host;
        int port = url.port;
        String path = url.path;
        String query = url.query;
        String fragment = url.fragment;

        int searchStart = startIndex;
        int searchEnd = endIndex;
        boolean baseHasPathOnly = false;
        boolean normalizePath = false;

        if (startIndex < endIndex) {
            // When the '?' sits at startIndex, the reference is only a query, and the base
            // directory is kept later on. The query runs up to endIndex, so it excludes the
            // fragment, and source is cut at the '?' so that later searches stop there.
            int queryPos = source.indexOf('?');
            if (queryPos == startIndex) {
                baseHasPathOnly = true;
            }
            if (queryPos != -1 && queryPos < endIndex) {
                query = source.substring(queryPos + 1, endIndex);
                searchEnd = queryPos;
                source = source.substring(0, queryPos);
            }
        }

        // An authority is read only when the range starts with "//". It ends at the next '/', or
        // else at the next '?', or else at searchEnd.
        if (startIndex <= searchEnd - 2
                && source.charAt(startIndex) == '/'
                && source.charAt(startIndex + 1) == '/') {
            int authorityEnd = source.indexOf('/', startIndex + 2);
            if (authorityEnd < 0 || authorityEnd > searchEnd) {
                authorityEnd = source.indexOf('?', startIndex + 2);
                if (authorityEnd < 0 || authorityEnd > searchEnd) {
                    authorityEnd = searchEnd;
                }
            }

            authority = source.substring(startIndex + 2, authorityEnd);
            int atIndex = authority.indexOf('@');
            String hostPart;
            String userPart;
            String usernameValue;
            String passwordValue;

            // With "user:pw@host", the username is "user" and the password is "pw". With
            // "user@host", the current password is kept. Without '@', both become null.
            if (atIndex != -1) {
                userPart = authority.substring(0, atIndex);
                int idx = userPart.indexOf(':');
                if (idx != -1) {
                    passwordValue = userPart.substring(idx + 1, userPart.length());
                    usernameValue = userPart.substring(0, idx);
                } else {
                    usernameValue = userPart;
                    passwordValue = password;
                }
                hostPart = authority.substring(atIndex + 1);
            } else {
                hostPart = authority;
                passwordValue = null;
                usernameValue = null;
            }

            int portValue;
            String hostValue;
            if (hostPart != null) {
                hostValue = hostPart;
                portValue = -1;
                // The port text after the colon goes through Cp1251Text.parseIntOrHex with 0 as
                // its fallback. The host is cut at the colon only when the port is not 0. For
                // "h:", the port stays -1 and the host becomes "h".
                int colonIndex = hostPart.indexOf(':');
                if (colonIndex >= 0) {
                    if (hostPart.length() > colonIndex + 1) {
                        portValue = Cp1251Text.parseIntOrHex(hostPart.substring(colonIndex + 1), 0);
                    }
                    if (portValue != 0) {
                        hostValue = hostPart.substring(0, colonIndex);
                    }
                }
            } else {
                portValue = port;
                hostValue = "";
            }

            // A port below -1 throws out of the constructor, so new Url fails for such text.
            if (portValue < -1) {
                throw new IllegalArgumentException();
            }

            // A new, non-empty authority drops the inherited path, so a base path is never joined
            // onto a different host.
            if (authority != null && authority.length() > 0) {
                path = "";
            }

            username = usernameValue;
            password = passwordValue;
            host = hostValue;
            port = portValue;
            searchStart = authorityEnd;
        }

        String fullHost = host;
        if (fullHost == null) {
            fullHost = "";
        }

        String resolvedPath;
        // An absolute path is taken as it is. A relative one is joined to the base path up to its
        // last slash and then normalized: base "/a/b.html" with "c/d" gives "/a/c/d". With no base
        // path, a '/' is put in front only when an authority exists.
        if (searchStart < searchEnd) {
            if (source.charAt(searchStart) == '/') {
                resolvedPath = source.substring(searchStart, searchEnd);
            } else if (path != null && path.length() > 0) {
                int slash = path.lastIndexOf('/');
                String separator = "";
                // When the base path has no slash but an authority exists, the join adds "/", so
                // base "x" with "y" gives "/y".
                if (slash == -1 && authority != null) {
                    separator = "/";
                }
                resolvedPath = Cp1251Text.concat3(path.substring(0, slash + 1), separator, source.substring(searchStart, searchEnd));
                normalizePath = true;
            } else {
                String separator = authority == null ? "" : "/";
                resolvedPath = Cp1251Text.concat2(separator, source.substring(searchStart, searchEnd));
            }
        } else if (baseHasPathOnly && path != null) {
            int slash = path.lastIndexOf('/');
            if (slash < 0) {
                slash = 0;
            }
            resolvedPath = Cp1251Text.concat2(path.substring(0, slash), "/");
        } else {
            resolvedPath = path;
        }

        if (resolvedPath == null) {
            resolvedPath = "";
        }

        // Collapse "/./" and "/../" segments of a path resolved relative to the base path.
        if (normalizePath) {
            int dotIndex;
            // Each "/./" is collapsed to "/", so "/a/./b" becomes "/a/b".
            while ((dotIndex = resolvedPath.indexOf("/./")) >= 0) {
                resolvedPath = Cp1251Text.concat2(resolvedPath.substring(0, dotIndex), resolvedPath.substring(dotIndex + 2));
            }

            while (true) {
                int parentIndex = 0;
                boolean changed = false;
                // Each pass removes the first "/../" together with the segment before it, then
                // starts the scan again. "/a/b/../c" becomes "/a/c". A match at index 0 is not
                // handled here.
                while ((parentIndex = resolvedPath.indexOf("/../", parentIndex)) > 0) {
                    int parentSlash = resolvedPath.lastIndexOf('/', parentIndex - 1);
                    if (parentSlash >= 0) {
                        resolvedPath = Cp1251Text.concat2(resolvedPath.substring(0, parentSlash), resolvedPath.substring(parentIndex + 3));
                        changed = true;
                        break;
                    }
                    parentIndex += 3;
                }

                if (!changed) {
                    // A trailing "/.." drops the segment before it and keeps the slash, so
                    // "/a/b/.." becomes "/a/".
                    while (resolvedPath.endsWith("/..")) {
                        int tailIndex = resolvedPath.indexOf("/..");
                        int parentSlash = resolvedPath.lastIndexOf('/', tailIndex - 1);
                        if (parentSlash < 0) {
                            break;
                        }
                        resolvedPath = resolvedPath.substring(0, parentSlash + 1);
                    }

                    // A leading "./" is dropped, and a trailing "/." becomes a trailing "/".
                    if (resolvedPath.startsWith("./") && resolvedPath.length() > 2) {
                        resolvedPath = resolvedPath.substring(2);
                    }

                    if (resolvedPath.endsWith("/.")) {
                        resolvedPath = resolvedPath.substring(0, resolvedPath.length() - 1);
                    }
                    break;
                }
            }
        }

        // This runs whether or not the path was normalized: substring(3) keeps the slash, so
        // "/../x" becomes "/x".
        if (resolvedPath.startsWith("/../")) {
            resolvedPath = resolvedPath.substring(3, resolvedPath.length());
        }

        // Every field is written back. The host is "" when none was found or inherited.
        url.host = fullHost;
        url.authority = authority;
        url.username = username;
        url.password = password;
        url.path = resolvedPath;
        url.query = query;
        // pathAndQuery leaves the fragment out.
        url.pathAndQuery = query != null ? Cp1251Text.concat3(resolvedPath, "?", query) : resolvedPath;
        url.fragment = fragment;
        url.port = port;
    }

    // Writes the two- or three-byte UTF-8 form of the character as percent escapes.
    private static void appendEncodedChar(StringBuffer buffer, char value) {
        if (value > 2047) {
            appendPercentByte(buffer, 224 | (value >> 12 & 0xF));
            appendPercentByte(buffer, 128 | (63 & value >> 6));
        } else {
            appendPercentByte(buffer, 192 | (31 & value >> 6));
        }

        appendPercentByte(buffer, 128 | (value & 63));
    }

    /**
     * Writes two lowercase hex digits, padding values under 16 with '0'. Every caller here passes
     * a value under 256.
     */
    private static void appendPercentByte(StringBuffer buffer, int value) {
        buffer.append('%');
        if (value < 16) {
            buffer.append('0');
        }
        buffer.append(Integer.toHexString(value));
    }

    /**
     * Only NUL, '%', '&' and '=' are escaped, using the lowercase hex of the character: "%25",
     * "%26" and "%3d". All other characters are copied as they are.
     */
    public static void appendEscaped(StringBuffer buffer, String value) {
        buffer.ensureCapacity(buffer.length() + value.length());
        int index = 0;

        while (index < value.length()) {
            char ch = value.charAt(index);
            if (ch == 0) {
                buffer.append("%00");
            } else if ("%&=".indexOf(ch) >= 0) {
                buffer.append('%').append(Integer.toString(ch, 16));
            } else {
                buffer.append(ch);
            }
            index++;
        }
    }

    /**
     * Keeps the text after the first "://", or the whole string if there is none.
     */
    public static String stripProtocol(String url) {
        int separator = url.indexOf("://");
        if (separator != -1) {
            url = url.substring(separator + 3);
        }
        return url;
    }

    public static String getAuthority(String url) {
        if (url != null) {
            int separator = url.indexOf("://");
            int slash = url.indexOf("/", separator + 3);
            if (slash != -1) {
                url = url.substring(0, slash);
            }
        }
        return url;
    }

    public static String stripQuery(String url) {
        int queryIndex = url.indexOf('?');
        if (queryIndex != -1) {
            url = url.substring(0, queryIndex);
        }
        return url;
    }

    /**
     * The authority goes through AuthorityEncoder, and a failure keeps it unchanged. In the path,
     * control characters, space, '[' and ']' are percent-escaped, as are all non-ASCII characters.
     * '%' is escaped only when the path holds a character above 2047, so existing escapes survive
     * otherwise. The result is rebuilt with the verbatim authority.
     */
    public static String normalize(String value) {
        Url url = new Url(value);

        try {
            url.authority = AuthorityEncoder.encode(url.authority);
        } catch (Exception ignored) {
        }

        String path = url.path;
        if (path != null) {
            boolean hasThreeByteChar = false;
            int index = 0;
            while (index < path.length()) {
                if (path.charAt(index) > 2047) {
                    hasThreeByteChar = true;
                    break;
                }
                index++;
            }

            StringBuffer buffer = new StringBuffer(path.length());
            index = 0;
            while (index < path.length()) {
                char ch = path.charAt(index);
                if (ch <= 127) {
                    if ((!hasThreeByteChar || ch != '%') && ch > ' ' && "[]".indexOf(ch) == -1) {
                        buffer.append(ch);
                    } else {
                        appendPercentByte(buffer, ch);
                    }
                } else {
                    appendEncodedChar(buffer, ch);
                }
                index++;
            }
            path = buffer.toString();
        }

        url.path = path;
        return buildString(url, true);
    }

    public static String withHttpPrefix(String url) {
        if (!Cp1251Text.startsWithPrefix(url, "http://")
                && !Cp1251Text.startsWithPrefix(url, "https://")
                && !Cp1251Text.startsWithPrefix(url, "file:///")) {
            url = Cp1251Text.concat2("http://", url);
        }
        return url;
    }

    public static String stripFragment(String url) {
        url = Cp1251Text.nullToEmpty(url);
        int hash = url.indexOf('#');
        if (hash != -1) {
            url = url.substring(0, hash);
        }
        return url;
    }

    /**
     * '+' becomes a space, and each run of consecutive "%XX" escapes is decoded as a unit. If
     * Core.decodeUtf8 yields at least byteCount/2 characters, its output is used. Otherwise the
     * bytes become a String through decodeCp1251 when Core.cp1251Mode is set, or through the
     * default charset. Any failure returns the input, and so does an unchanged string, as the same
     * instance.
     */
    public static String decodeUrl(String value) {
        int length = value.length();
        int bufferSize = length;
        if (length > 500) {
            bufferSize = length / 2;
        }

        StringBuffer buffer = new StringBuffer(bufferSize);
        char[] charBuffer = null;
        byte[] byteBuffer = null;
        int index = 0;
        boolean changed = false;
        int byteCount;

        while (index < length) {
            char ch = value.charAt(index);
            switch (ch) {
                case '%':
                    try {
                        if (byteBuffer == null) {
                            // Each escape takes three characters, so (length - index)/3 bounds the
                            // first run. Later runs start further on and fit in the same array.
                            byteBuffer = new byte[(length - index) / 3];
                        }
                        if (charBuffer == null) {
                            charBuffer = new char[byteBuffer.length];
                        }

                        ch = value.charAt(index);
                        byteCount = 0;

                        // Gather a run of consecutive %XX escapes before decoding them together.
                        while ((index + 2 < length) && (ch == '%')) {
                            byteBuffer[byteCount++] = (byte) Integer.parseInt(value.substring(index + 1, index + 3), 16);
                            index += 3;
                            if (index < length) {
                                ch = value.charAt(index);
                            }
                        }

                        // A '%' followed by fewer than two characters aborts the run, and the
                        // input is returned unchanged.
                        if ((index < length) && (ch == '%')) {
                            throw new IllegalArgumentException();
                        }

                        int decodedLength = Core.decodeUtf8(byteBuffer, 0, byteCount, charBuffer, false);
                        if (decodedLength >= byteCount / 2) {
                            buffer.append(new String(charBuffer, 0, decodedLength));
                        } else if (Core.cp1251Mode) {
                            buffer.append(Cp1251Text.decodeCp1251(new String(byteBuffer, 0, byteCount)));
                        } else {
                            buffer.append(new String(byteBuffer, 0, byteCount));
                        }
                        changed = true;
                        // The continue skips the index++ below, because index already points past
                        // the run.
                        continue;
                    } catch (NumberFormatException e) {
                        return value;
                    } catch (Exception e) {
                        return value;
                    }
                case '+':
                    buffer.append(' ');
                    changed = true;
                    break;
                default:
                    buffer.append(ch);
                    break;
            }
            index++;
        }

        return changed ? buffer.toString() : value;
    }

    /**
     * Each character is treated as one byte value. A character of 192 or more that has a character
     * after it starts a two-byte UTF-8 pair sent to Core.decodeUtf8, and if that yields nothing,
     * both characters are dropped. Every other character is masked to its low 8 bits. A
     * NumberFormatException returns the input.
     */
    public static String decodeUtf8Bytes(String value) {
        StringBuffer buffer = new StringBuffer(value.length());

        try {
            byte[] bytes = new byte[2];
            char[] chars = new char[1];
            int index = 0;

            while (index < value.length()) {
                if (value.charAt(index) >= 192 && index + 1 < value.length()) {
                    // Converting to hex and parsing it back gives the character's value, which the
                    // cast cuts to a byte.
                    bytes[0] = (byte) Integer.parseInt(Integer.toString(value.charAt(index), 16), 16);
                    index++;
                    bytes[1] = (byte) Integer.parseInt(Integer.toString(value.charAt(index), 16), 16);
                    if (Core.decodeUtf8(bytes, 0, 2, chars, false) > 0) {
                        buffer.append(chars);
                    }
                } else {
                    buffer.append((char) (255 & value.charAt(index)));
                }
                index++;
            }

            return buffer.toString();
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
