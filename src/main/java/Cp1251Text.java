import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * CP1251 codec, case-insensitive Cyrillic string comparison, display text
 * truncation and wrapping, and surrounding string utilities.
 */
public final class Cp1251Text {

	/** Shared buffer for the date and time formatters; used under its own lock. */
	public static final StringBuffer sharedBuffer = new StringBuffer();

	/** Unicode code points of the CP1251 bytes 0x80..0xBF. */
	public static final int[] cp1251Table = parseHexTable(
			"04020403201A0453201E20262020202120AC203004092039040A040C040B040F045220182019201C201D202220132014009821220459203A045A045C045B045F00A0040E045E040800A4049000A600A7040100A9040400AB00AC00AD00AE040700B000B104060456049100B500B600B704512116045400BB0458040504550457");
	
	/**
	 * Only a-z, U+00DF..U+00F6, U+00F8..U+00FF and U+0430..U+045F get the shifts below. Every
	 * other char, including U+00F7 in the gap, goes to Character.toUpperCase.
	 */
	public static char toUpperCyrillic(char c) {
		if ((c < 'a' || c > 'z') && (c < '\u00df' || c > '\u00f6') && (c < '\u00f8' || c > '\u00ff')
				&& (c < '\u0430' || c > '\u045f'))
			return Character.toUpperCase(c);
		// U+0450..U+045F move down by 80 onto U+0400..U+040F, e.g. U+0451 becomes U+0401. The
		// other Latin-1 chars in the kept ranges move down by 32.
		if (c > 'z' && (c < '\u0430' || c > '\u044f'))
			return c > '\u042f' ? (char) (c - 80) : (char) (c - 32);
		// ASCII and U+0430..U+044F are 32 above their capitals, e.g. 'a' becomes 'A' and U+0430
		// becomes U+0410.
		return (char) (c - 32);
	}
	
	public static char decodeCp1251Char(int byteVal) {
		byteVal &= 0xFF;
		if (byteVal >= 0 && byteVal < 0x80)
			return (char) byteVal;
		if (byteVal >= 0x80 && byteVal < 0xC0)
			return (char) cp1251Table[byteVal - 0x80];
		// '-' binds tighter than '|', so this is 0x0400 | ((b & 0x7F) - 48). 0xC0 gives 0x40 - 48
		// = 0x10, so U+0410, and 0xFF gives 0x7F - 48 = 0x4F, so U+044F.
		if (byteVal >= 0xC0)
			return (char) (0x0400 | (byteVal & 0x7F) - 48);
		return 0;
	}

	/**
	 * Standard alphabet: A-Z, a-z, 0-9, then '+' and '/'. It is rebuilt on every call.
	 */
	private static char[] base64Alphabet() {
		char[] alphabet = new char[64];
		int al = 0, dh = 0, ij;
		for (ij = 0; ij <= 25; ij++)
			alphabet[ij] = (char) ('A' + ij);
		for (ij = 26, al = 0; ij <= 51; ij++, al++)
			alphabet[ij] = (char) ('a' + al);
		for (ij = 52, dh = 0; ij <= 61; ij++, dh++)
			alphabet[ij] = (char) ('0' + dh);
		alphabet[62] = '+';
		alphabet[63] = '/';
		return alphabet;
	}

	/**
	 * Parses a string of 4-digit hex groups into an int array.
	 */
	public static int[] parseHexTable(String hex) {
		// Chars beyond the last full group of four are ignored.
		int count = hex.length() >> 2;
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = Integer.parseInt(hex.substring(i << 2, 4 + (i << 2)), 16);
		return values;
	}
	
	public static int currentYear() {
		return currentCalendar(false, true).get(Calendar.YEAR);
	}
	
	/**
	 * Binary-searches for the last index i in [0, valueCount] such that
	 * charsWidth(font, chars, 0, i, wrapWidth) <= maxWidth.
	 *
	 * Returns valueCount when the whole text fits.
	 */
	public static int findSplitIndex(int font, char[] chars, int valueCount, int maxWidth, int wrapWidth) {
		if (Core.charsWidth(font, chars, 0, valueCount, wrapWidth) <= maxWidth)
			return valueCount;
		// Width 0..lo is taken to fit and 0..hi not. The result is 0 when even the first char is
		// too wide.
		int hi = valueCount, lo = 0, mid = 0;
		while (hi - lo > 1) {
			mid = (hi + lo) >> 1;
			if (Core.charsWidth(font, chars, 0, mid, wrapWidth) > maxWidth)
				hi = mid;
			else
				lo = mid;
		}
		if (Core.charsWidth(font, chars, 0, mid, wrapWidth) <= maxWidth)
			lo = mid;
		return lo;
	}
	
	/**
	 * Compares the parts of two strings that start at their first '/'.
	 * Returns 0 when either string is null or has no '/'.
	 */
	public static int compareAfterSlash(String s1, String s2) {
		if (s1 != null && s2 != null && s1.indexOf('/') != -1 && s2.indexOf('/') != -1) {
			// Each substring keeps the '/' itself.
			s1 = s1.substring(s1.indexOf('/'));
			s2 = s2.substring(s2.indexOf('/'));
			return s1.compareTo(s2);
		}
		return 0;
	}

	/**
	 * Compares two names, splitting them into runs of digits and non-digits.
	 * Returns 1 if s1 > s2, -1 if s1 &lt; s2, 0 if equal or either is null.
	 * When alwaysShowFolders is true, a string ending with '/' sorts before
	 * one that doesn't (folder-style sort).
	 */
	public static int compareNames(String s1, String s2, boolean alwaysShowFolders) {
		if (s1 != null && s2 != null) {
			if (alwaysShowFolders) {
				if (!endsWithChar(s1, '/') && endsWithChar(s2, '/'))
					return 1;       //s1 is not a folder, s2 is a folder
				if (endsWithChar(s1, '/') && !endsWithChar(s2, '/'))
					return -1;      //s1 is a folder, s2 is not a folder
			}
			//Strip trailing slash.
			s1 = stripTrailingSlash(s1);
			s2 = stripTrailingSlash(s2);

			// The trailing slash is already stripped here, so with alwaysShowFolders false "a/"
			// and "a" compare equal.
			int ret, pos1 = 0, pos2 = 0;
			int length1 = s1.length(), length2 = s2.length();
			while (pos1 < length1 && pos2 < length2) {
				String word1 = nextWordRun(s1, length1, pos1);
				pos1 += word1.length();
				String word2 = nextWordRun(s2, length2, pos2);
				pos2 += word2.length();
				// Runs are compared as numbers only in nameSortMode 1 and only when both runs are
				// digits. Otherwise the char code order decides.
				if (Core.nameSortMode != 1 || !isDigitChar(word1.charAt(0)) || !isDigitChar(word2.charAt(0))) { //compare alphabetically
					int common = Core.min(word1.length(), word2.length());
					ret = 0;
					for (int i = 0; i < common; i++) {
						// A char is rewritten only when the other side is not already U+0435.
						// Compared directly, U+0451 still sorts just after U+0435.
						char L1 = word1.charAt(i);
						char L2 = word2.charAt(i);
						// '\u0451' sorts as '\u0435'
						if (L2 != '\u0435' && L1 == '\u0451')
							L1 = '\u0435';
						if (L1 != '\u0435' && L2 == '\u0451')
							L2 = '\u0435';
						if (L1 > L2) {
							ret = 1;
							break;
						}
						if (L1 < L2) {
							ret = -1;
							break;
						}
					}
				} else { //compare numerically
					// A longer digit run is the larger number, so "file9" sorts before "file10".
					// Leading zeros count as length, so "007" sorts after "10".
					ret = word1.length() - word2.length();
					if (ret == 0) {        //first by number lengths...
						for (int i = 0, common = word1.length(); i < common; i++) {
							ret = word1.charAt(i) - word2.charAt(i);
							if (ret != 0)
								return Core.clamp(ret, -1, 1);  //...then by digits
						}
					}
				}
				// A tie over the common prefix moves on to the next runs. Runs are maximal, so
				// both next runs begin at a digit or at the end.
				if (ret != 0)
					return Core.clamp(ret, -1, 1);
			}
			// When every compared run ties, the longer string sorts after the shorter.
			return Core.clamp((length1 - length2), -1, 1);
		}
		return 0;
	}
	
	/**
	 * Replaces the date/time tokens of Core.dateTokens in the string
	 * with the current local date and time.
	 */
	public static String expandDateTokens(String str) {
		Calendar cal = currentCalendar(false, true);
		String[] tokens = Core.dateTokens;
		String result = str;
		// The four-digit year is substituted before the two-digit one. If the short token is part
		// of the long one, the reverse order would consume part of the longer token.
		result = replaceAllOccurrences(result, tokens[0], padNumber(cal.get(Calendar.YEAR), 4), true);
		// Drops the first two digits, so a four-digit year yields its last two.
		result = replaceAllOccurrences(result, tokens[1], String.valueOf(cal.get(Calendar.YEAR)).substring(2), true);
		result = replaceAllOccurrences(result, tokens[2], padNumber(cal.get(Calendar.MONTH) + 1, 2), true);
		result = replaceAllOccurrences(result, tokens[3], padNumber(cal.get(Calendar.DAY_OF_MONTH), 2), true);
		result = replaceAllOccurrences(result, tokens[4], padNumber(cal.get(Calendar.HOUR_OF_DAY), 2), true);
		result = replaceAllOccurrences(result, tokens[5], padNumber(cal.get(Calendar.MINUTE), 2), true);
		result = replaceAllOccurrences(result, tokens[6], padNumber(cal.get(Calendar.SECOND), 2), true);
		return result;
	}

	/**
	 * Encodes a single UTF-16 code unit as CP1251.
	 *
	 * ASCII is returned unchanged; characters found in the substitution table
	 * map to 0x80..0xBF; anything else is shifted so that U+0410..U+044F
	 * lands on 0xC0..0xFF.
	 */
	private static byte encodeCp1251Char(char c) {
		if (c < 128)
			return (byte) c;
		int idx = Core.indexOf(c, cp1251Table);
		if (idx != -1)
			return (byte) (idx + 128);
		// The cast keeps only the low byte of c + 176. U+0410 is 1040, and 1040 + 176 = 1216 =
		// 0x4C0, which becomes byte 0xC0; U+044F becomes 0xFF.
		return (byte) (c + 176);
	}
	
	/**
	 * Returns str unchanged if it fits in maxLen chars, otherwise cuts
	 * characters from its middle and inserts "...".
	 */
	public static String truncateMiddle(String str, int maxLen) {
		if (str.length() <= maxLen)
			return str;
		StringBuffer buf = new StringBuffer(str);
		int i = -1;
		// This removes two chars just left of the middle until the length plus 5 fits. For
		// "abcdefghijkl" with maxLen 10 the deletions remove "ef", "dg", "ch" and "bi", leaving
		// "ajkl", and the insert gives "a...jkl". The loop stops once the buffer is 5 chars or
		// fewer, so a very small maxLen can leave a longer result.
		while (buf.length() + 2 + 3 > maxLen) {
			i = buf.length() >> 1;
			if (i <= 2) break;
			buf.delete(i - 2, i);
		}
		if (i != -1)
			buf.insert(i - 2, "...");
		return buf.toString();
	}

	/**
	 * Converts chars to a CP1251 byte array by encoding each char.
	 */
	static byte[] encodeCp1251Chars(char[] cs) {
		int len = cs.length;
		byte[] b = new byte[len];
		for (int l = 0; l < len; l++)
			b[l] = encodeCp1251Char(cs[l]);
		return b;
	}

	/**
	 * Returns the run of digits, or of non-digits, that starts at pos.
	 */
	private static String nextWordRun(String str, int length, int pos) {
		StringBuffer runBuf = new StringBuffer();
		// pos must be below length. The run is never empty, so the caller's positions always
		// advance.
		char firstChar = str.charAt(pos);
		runBuf.append(firstChar);
		int idx = pos + 1;
		if (isDigitChar(firstChar)) {    //extract number
			for (; idx < length; idx++) {
				char c = str.charAt(idx);
				if (!isDigitChar(c))	break;
				runBuf.append(c);
			}
		} else {                         //extract word
			for (; idx < length; idx++) {
				char c = str.charAt(idx);
				if (isDigitChar(c))	break;
				runBuf.append(c);
			}
		}
		return runBuf.toString();
	}

	private static boolean isDigitChar(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Returns true if s is null or length 0.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
	
	public static boolean isNotEmpty(String s) {	return !isEmpty(s);	}

	/**
	 * Returns s, or fallback when s is null or empty.
	 */
	public static String defaultIfEmpty(String s, String fallback) {
		if (isEmpty(s))
			return fallback;
		return s;
	}

	/**
	 * Checks if string ends with char; false for null or empty strings.
	 */
	public static boolean endsWithChar(String str, char ch) {
		return str != null && str.length() > 0 && str.charAt(str.length() - 1) == ch;
	}
	
	/**
	 * Returns true if s starts with the given prefix string.
	 * Returns false if s is null.
	 */
	public static boolean startsWithPrefix(String s, String prefix) {
		return s != null && s.startsWith(prefix);
	}
	
	public static boolean endsWithAny(String[] keys, String url) {
		// url must be non-null whenever keys has elements.
		if (keys != null)
			for (int i = keys.length; --i >= 0; )
				if (url.endsWith(keys[i]))
					return true;
		return false;
	}

	/**
	 * Matches text against a pattern where '*' stands for any run of
	 * characters and '?' for any single character.
	 */
	public static boolean wildcardMatch(String text, String pattern, boolean caseSensitive) {
		if (!caseSensitive) {
			text = toLowerCyrillicString(text);
			pattern = toLowerCyrillicString(pattern);
		}
		// Both arrays get one extra trailing '\0' slot, and both texts end on it together. A
		// pattern without '*' that is shorter than the text meets its '\0' against a real text
		// char and fails. Past that slot charAtOrMin returns Integer.MIN_VALUE.
		char[] textChars = new char[1 + text.length()];
		char[] patternChars = new char[1 + pattern.length()];
		text.getChars(0, text.length(), textChars, 0);
		pattern.getChars(0, pattern.length(), patternChars, 0);
		int p = 0;
		int t = 0;
		// This loop matches the literal prefix up to the first '*'. If the pattern has no '*', it
		// runs through the '\0' slot and the main loop returns at once on the exhausted text.
		for (; t < textChars.length && charAtOrMin(patternChars, p) != '*'; p++, t++) {
			if (charAtOrMin(patternChars, p) != charAtOrMin(textChars, t) && charAtOrMin(patternChars, p) != '?')
				return false;
		}
		int pi = p;
		int ti = t;
		int starPattern = 0;
		int starText = 0;
		while (true) {
			// Once the text is used up, the match succeeds only if nothing but '*' is left in the
			// pattern.
			if (charAtOrMin(textChars, ti) == Integer.MIN_VALUE) {
				while (charAtOrMin(patternChars, pi) == '*')
					pi++;
				return charAtOrMin(patternChars, pi) == Integer.MIN_VALUE;
			}
			if (charAtOrMin(patternChars, pi) == '*') {
				starPattern = pi + 1;
				if (charAtOrMin(patternChars, starPattern) == Integer.MIN_VALUE)
					return true;
				starText = ti + 1;
				pi = starPattern;
				continue;
			}
			// Before any '*' is seen, starPattern and starText are 0. This branch is only reached
			// after the prefix loop stopped on a '*'.
			if (charAtOrMin(patternChars, pi) != charAtOrMin(textChars, ti) && charAtOrMin(patternChars, pi) != '?') {
				// retry from the last '*' one character further on
				int next = starText + 1;
				// Backtrack: the last '*' swallows one more text char and the pattern restarts
				// just after that '*'. The first try after a '*' lets it match zero chars.
				ti = starText;
				starText = next;
				pi = starPattern;
				continue;
			}
			pi++;
			ti++;
		}
	}

	/** Returns cs[i], or Integer.MIN_VALUE when i is out of range. */
	private static int charAtOrMin(char[] cs, int i) {
		if (i >= 0 && i < cs.length)
			return cs[i];
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Formats a byte count as a human-readable string with two decimals,
	 * using the unit texts 366..369 (bytes, KB, MB, GB).
	 */
	public static String formatByteSize(long bs) {
		StringBuffer sb = new StringBuffer();
		if (bs < 1024) { //bytes
			return sb.append(bs).append(Core.getText(366)).toString();
		}
		// Each unit is 1024 of the previous one. Above 1023 MB the count stays in GB with no
		// higher unit.
		long units = bs >> 10;
		if (units < 1024) { //Kb
			return appendScaled(sb, units, bs, 367);
		}
		long megabytes = units >> 10;
		if (megabytes < 1024) { //Mb
			return appendScaled(sb, megabytes, units, 368);
		}
		return appendScaled(sb, megabytes >> 10, megabytes, 369); //Gb
	}
	
	/** Formats a scaled quantity as "<whole>.<hundredths><unit>" and returns the result. */
	private static String appendScaled(StringBuffer sb, long units, long bs, int unitIndex) {
		// Hundredths are truncated: (remainder * 100) >> 10. For 1536 bytes, 512 * 100 = 51200 and
		// 51200 >> 10 = 50, giving "1.50". A remainder of 10 or less gives ".00". The loop shifts
		// once, since remainder * 100 < 102400.
		bs  = (bs % 1024) * 100;
		long rem = 0;
		while (bs >> 10 > 0) {
			bs >>= 10;
			rem = bs;
		}
		sb.append(units).append('.');
		if (rem < 10) sb.append('0');
		return sb.append(rem).append(Core.getText(unitIndex)).toString();
	}
	
	/**
	 * Formats an elapsed time in milliseconds as h:mm:ss or mm:ss.
	 * Hours are shown only when alwaysShowHours is true or hours > 0.
	 */
	public static String formatElapsed(long ms, boolean alwaysShowHours) {
		synchronized (sharedBuffer) {
			// 3725000 ms is 3725 s, which gives 1 h and 125 s, so "1:02:05". Without hours, 65000
			// ms gives "01:05". Hours are never padded.
			long sec = ms / 1000L;
			int hours = (int) (sec / 3600L);
			sec -= hours * 3600L;
			int minutes = (int) (sec / 60L);
			int seconds = (int) (sec % 60L);
			sharedBuffer.setLength(0);
			if (alwaysShowHours || hours > 0)
				sharedBuffer.append(hours).append(':');
			appendTwoDigits(sharedBuffer, minutes);
			sharedBuffer.append(':');
			appendTwoDigits(sharedBuffer, seconds);
			return sharedBuffer.toString();
		}
	}
	
	/**
	 * Reads up to count bytes from the stream and converts them as CP866 (DOS Cyrillic): its
	 * letters are mapped, other bytes pass through as their value.
	 */
	public static String readCp866Stream(InputStream in, int count, int bufSize) throws IOException {
		byte[] b = new byte[count];
		// Reads until count bytes are in or the stream ends; only the bytes read are converted, so
		// at the end the string comes out short or empty.
		count = FileTransfer.readUpTo(in, b, count);
		StringBuffer sb = new StringBuffer(b.length);
		for (int i = 0; i < count; i++) {
			int c = 0xFF & b[i + 0];
			int sp;
			// This layout differs from decodeCp1251Char. Here 0x80..0xAF give U+0410..U+043F (0x80
			// + 1040 - 128 = 1040), 0xE0..0xEF give U+0440..U+044F, and 0xB0..0xDF and 0xF8..0xFF
			// pass through as their byte value.
			if (c < 0 || c >= 0x80)
				if (c < 0x80 || c > 0xAF)
					if (c < 0xE0 || c > 0xEF) {
						// Even bytes 0xF0..0xF6 give U+0401, U+0404, U+0407 and U+040E, and odd
						// bytes 0xF1..0xF7 give U+0451, U+0454, U+0457 and U+045E. The second
						// assignment keeps sp for all other bytes.
						sp = c == 0xF0 ? 0x401 :
							(c == 0xF2 ? 0x404 :
								(c == 0xF4 ? 0x407 :
									(c == 0xF6 ? 0x40E : c)));
						sp = (char) (c == 0xF1 ? 0x451 :
							(c == 0xF3 ? 0x454 :
								(c == 0xF5 ? 0x457 :
									(c == 0xF7 ? 0x45E : sp))));
					} else
						sp = c + 1088 - 224;
				else
					sp = c + 1040 - 128;
			else
				sp = c;
			sb.append((char) sp);
		}
		return sb.toString();
	}

	/**
	 * Encodes a string into single bytes using the same mapping as
	 * readCp866Stream.
	 */
	public static byte[] encodeCp866(String s, int flags) {
		byte[] bytes = new byte[s.length()];
		char[] chars = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			char c = chars[i];
			byte b;
			// This mirrors readCp866Stream for the listed Cyrillic letters, e.g. U+0410 gives 128
			// + 0 = 0x80 and U+0440 gives 0xE0. Any other char keeps only its low byte.
			if (c >= '\u00c0') {
				if (c >= '\u0410' && c <= '\u043f') {
					b = (byte) (128 + (c - 1040));
				} else if (c >= '\u0440' && c <= '\u044f') {
					b = (byte) (224 + (c - 1088));
				} else {
					switch (c) {
						case '\u0401':
							b = -16;
							break;
						case '\u0404':
							b = -14;
							break;
						case '\u0407':
							b = -12;
							break;
						case '\u040e':
							b = -10;
							break;
						case '\u0451':
							b = -15;
							break;
						case '\u0454':
							b = -13;
							break;
						case '\u0457':
							b = -11;
							break;
						case '\u045e':
							b = -9;
							break;
						default:
							b = (byte) c;
							break;
					}
				}
			} else {
				b = (byte) c;
			}
			bytes[i] = b;
		}
		return bytes;
	}
	
	public static String bytesToString(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return "";
		StringBuffer sBuffer = new StringBuffer(bytes.length);
		// Each byte is appended as its signed decimal value with no separator, so {65, -1} gives
		// "65-1".
		for (int i = 0; i < bytes.length; i++)
			sBuffer.append(bytes[i]);
		return sBuffer.toString();
	}
	
	/**
	 * Converts all alphabetic characters in buffer[offset..offset+length) to
	 * lowercase using Cyrillic-aware lowercasing and returns the result as a String.
	 */
	public static String lowercaseRange(char[] buffer, int offset, int length) {
		char[] lowercased = new char[length];
		System.arraycopy(buffer, offset, lowercased, 0, length);
		for (int n = length; --n >= 0; )
			lowercased[n] = toLowerCyrillic(lowercased[n]);
		return new String(lowercased);
	}
	
	/**
	 * Joins strings into a single string, each followed by ';'.
	 * The sep argument is not used.
	 */
	public static String joinWithSemicolons(String[] values, char sep) {
		if (values == null)
			return "";
		int count = values.length;
		StringBuffer buf = new StringBuffer(count << 4);
		// Every value, including the last, is followed by ';'. A null element appends "null", and
		// an empty array gives "".
		for (int i = 0; i < count; i++) {
			buf.append(values[i]).append(';');
		}
		return buf.toString();
	}
	
	/**
	 * Returns true if s equals "true".
	 */
	public static boolean isTrueString(String s) {
		return "true".equals(s);
	}
	
	/**
	 * Converts a char[] to byte[] by truncating each char to its low byte.
	 */
	public static byte[] charsToByteArray(char[] chars) {
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++)
			bytes[i] = (byte) chars[i];
		return bytes;
	}

	/**
	 * Builds query parameters "&amp;prefix&lt;i&gt;=value" for each non-null entry,
	 * with the value URL-encoded. Returns null if queries is null or prefix is empty.
	 */
	public static String buildQueryParams(String[] queries, String prefix) {
		if (queries != null && !isEmpty(prefix)) {
			StringBuffer paramsBuilder = new StringBuffer(queries.length * 10);
			// Suffixes keep array positions, so {"a", null, "b"} gives "&p0=a&p2=b". If all
			// entries are null the result is "".
			for (int i = 0; i < queries.length; i++)
				if (queries[i] != null)
					paramsBuilder.append('&').append(prefix).append(i)
					.append('=').append(Url.encode(queries[i], true));
			return paramsBuilder.toString();
		}
		return null;
	}

	/**
	 * Replace all occurrences of 'from' with 'to' in 'text'.
	 *
	 * Returns text unchanged when any argument is null, 'from' is empty or
	 * 'from' equals 'to'.
	 */
	public static String replaceAllOccurrences(String text, String from,
			String to, boolean caseSensitive) {
		if (text != null && from != null && to != null && from.length() != 0) {
			if (caseSensitive) {
				if (from.equals(to))
					return text;
			} else if (toLowerCyrillicString(from).equals(toLowerCyrillicString(to)))
				return text;
			int flen = from.length(), tlen = to.length();
			// The case-insensitive search runs on a lowercased copy and cuts the original at the
			// same index. That works only because toLowerCyrillic maps each char to exactly one
			// char.
			int i = caseSensitive ? text.indexOf(from) :
				toLowerCyrillicString(text).indexOf(toLowerCyrillicString(from));
			while (i != -1) {
				text = concat3(text.substring(0, i), to, text.substring(i + flen));
				// The search resumes after the inserted text, so a 'to' that contains 'from' is
				// not matched again and the loop ends.
				i = caseSensitive ? text.indexOf(from, i + tlen) :
					toLowerCyrillicString(text).indexOf(toLowerCyrillicString(from), i + tlen);
			}
		}
		return text;
	}
	
	public static int length(String str) {
		return str.length();
	}
	
	/**
	 * Parses an integer from a string, returning -1 on failure.
	 */
	public static int parseIntOrNegOne(String str) {
		return parseIntOrDefault(str, -1);
	}
	
	/**
	 * Checks if string starts with char; false for null or empty strings.
	 */
	public static boolean startsWithChar(String str, char ch) {
		return str != null && str.length() > 0 && str.charAt(0) == ch;
	}
	
	public static boolean startsWithSlash(String str) {
		return startsWithChar(str, '/');
	}

	public static boolean endsWithSlash(String str) {
		return endsWithChar(str, '/');
	}

	/** Appends '/' unless str already ends with it; null becomes "/". */
	public static String ensureTrailingSlash(String str) {
		if (!endsWithChar(str, '/'))
			str = concat2(nullToEmpty(str), "/");
		return str;
	}

	public static String stripTrailingSlash(String str) {
		if (endsWithChar(str, '/'))
			str = str.substring(0, str.length() - 1);
		return str;
	}

	/** Prepends '/' unless str already starts with it; null becomes "/". */
	public static String ensureLeadingSlash(String str) {
		if (!startsWithChar(str, '/'))
			str = concat2("/", nullToEmpty(str));
		return str;
	}

	public static String stripLeadingSlash(String str) {
		if (startsWithChar(str, '/'))
			str = str.substring(1);
		return str;
	}

	public static String nullToEmpty(String str) {
		if (str != null)
			return str;
		return "";
	}

	/**
	 * Returns true if str is a known command or starts with one of the
	 * command prefixes.
	 */
	public static boolean isCommand(String str) {
		return str != null && (Core.keyCode(str) != -1 || str.startsWith("se:") || str.startsWith("sk:")
				|| str.startsWith("<imgs>") || str.startsWith("set") || str.startsWith("sel"));
	}
	
	/**
	 * Returns the next line chunk from line0[start0..], ending after a line
	 * break or when the accumulated width exceeds wrapWidth; null if nothing is left.
	 */
	private static String nextLineChunk(int font, char[] line0, int start0,
			int startWidth, int wrapWidth) {
		if (start0 < line0.length) {
			char c = line0[start0];
			int end0 = start0;
			boolean searching = true;
			while (searching) {
				if (c == '\r') {
					end0++;
					if (end0 < line0.length - 1) {
						c = line0[end0];
						if (c == '\n')
							end0++;
					}
					searching = false;
					continue;
				}
				if (c == '\n') {
					end0++;
					searching = false;
					continue;
				}
				startWidth += Core.charsWidth(font, line0, end0, 1, 0);
				// A chunk holds at least its first char, even one wider than wrapWidth.
				if (startWidth > wrapWidth && end0 > start0) {
					searching = false;
					continue;
				}
				end0++;
				if (end0 > line0.length - 1) {
					searching = false;
					continue;
				}
				c = line0[end0];
			}
			if (end0 < line0.length - 1) {
				// The chunk includes any '\r', '\n' or "\r\n" that ended it, so the caller's
				// advance by part.length() steps over the break.
				return new String(line0, start0, end0 - start0);
			}
			if (end0 != start0)
				return new String(line0, start0, line0.length - start0);
		}
		return null;
	}
	
	/**
	 * Maps each char's low byte through the CP1251 decoding table.
	 */
	public static String decodeCp1251(String src) {
		// A null src throws inside the try and comes back as null.
		try {
			StringBuffer dest = new StringBuffer(src.length());
			for (int i = 0; i < src.length(); i++) {
				char c = (char) (0xFF & src.charAt(i));
				dest.append(decodeCp1251Char(c));
			}
			return dest.toString();
		} catch (Exception e) {
			return src;
		}
	}
	
	/**
	 * Parses an integer from a string, returning a default value on failure.
	 */
	public static int parseIntOrDefault(String str, int defaultVal) {
		try {
			// null, blank and out-of-range input all give defaultVal.
			return Integer.parseInt(str);
		} catch (Throwable e) {
			return defaultVal;
		}
	}

	/**
	 * Parses a long from a string, returning a default value on failure.
	 */
	public static long parseLongOrDefault(String str, long defaultVal) {
		try {
			return Long.parseLong(str);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	/**
	 * Parses the integer that follows the first ten characters of str; -1 on failure.
	 */
	public static int parseIntAfterPrefix(String str) {
		try {
			// Strings of ten chars or fewer yield -1.
			return Integer.parseInt(str.substring(10, str.length()));
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Replaces the runtime information tokens of Core.infoTokens in the string.
	 */
	public static String expandInfoTokens(String str) {
		String[] tokens = Core.infoTokens;
		String result = str;
		// The index is shown 1-based.
		result = replaceAllOccurrences(result, tokens[0], String.valueOf(1 + LayerStack.currentIndex), true);
		result = replaceAllOccurrences(result, tokens[1], String.valueOf(LayerStack.stacks.length), true);
		result = replaceAllOccurrences(result, tokens[2], Core.versionText(), true);
		result = replaceAllOccurrences(result, tokens[3], Core.platformText(), true);
		result = replaceAllOccurrences(result, tokens[4], Core.memoryText(), true);
		result = replaceAllOccurrences(result, tokens[5], String.valueOf(TaskQueue.getActiveCount()), true);
		result = replaceAllOccurrences(result, tokens[6], String.valueOf(TaskQueue.getTaskCount()), true);
		result = replaceAllOccurrences(result, tokens[7], String.valueOf(TaskQueue.getPendingCount()), true);
		return result;
	}
	
	/**
	 * Shortens the string so that its display width fits into width,
	 * cutting characters from the middle and inserting "...".
	 */
	public static String truncateToWidth(int font, String str, int width) {
		if (str == null) {
			str = "";
		} else if (width > 0 && Core.stringWidth(font, str, 0) > width) {
			// Width is reserved for five dots although "..." is inserted. Cutting follows the same
			// halving as truncateMiddle.
			String dots = ".....";
			int j = Core.stringWidth(font, dots, 0);
			StringBuffer buf = new StringBuffer(str);
			int i = -1;
			while (j + Core.stringWidth(font, buf.toString(), 0) > width) {
				i = buf.length()>>1;
				if (i <= 2) break;
				buf.delete(i - 2, i);
			}
			if (i != -1)  buf.insert(i - 2, "...");
			str = buf.toString();
		}
		return str;
	}

	/**
	 * Cuts the string (first limited to 4096 chars) so that it and the suffix
	 * fit into maxWidth, and appends the suffix ("..." when null).
	 */
	public static String truncateWithSuffix(int font, String str, int maxWidth, String suffix, int x) {
		if (suffix == null)
			suffix = "...";
		// Longer text is cut to 4096 chars before any width is measured.
		if (str.length() > 4096)
			str = str.substring(0, 4096);
		if (Core.stringWidth(font, str, x) <= maxWidth)
			return str;
		int available = maxWidth - Core.stringWidth(font, suffix, x);
		char[] chars = str.toCharArray();
		return concat2(str.substring(0, findSplitIndex(font, chars, chars.length, available, x)), suffix);
	}
	
	public static void sortStrings(String[] arr, int start0, int length0, 
			boolean alwaysShowFolders) {
		for (int i = 0; i < length0; i++)
			for (int j = 0; j < length0 - i - 1; j++) {
				String v1 = arr[j];
				String v2 = arr[j + 1];
				// Lowercased copies are compared but the original strings are moved. Only a result
				// of 1 swaps, so equal names keep their order.
				if (compareNames(toLowerCyrillicString(v1), toLowerCyrillicString(v2), alwaysShowFolders) == 1) {
					arr[j] = arr[j + 1];
					arr[j + 1] = v1;
				}
			}
	}
	
	/** Bubble-sorts a Vector of Integer values in ascending order. */
	public static void sortIntegerVector(Vector v) {
		int size = v.size();
		for (int i = 0; i < size; i++)
			for (int j = 0; j < size - i - 1; j++) {
				Object o1 = v.elementAt(j);
				Object o2 = v.elementAt(j + 1);
				if (((Integer) o1).intValue() > ((Integer) o2).intValue()) {
					v.setElementAt(o2, j);
					v.setElementAt(o1, j + 1);
				}
			}
	}
	
	public static void upperCaseInPlace(char[] buf) {
		for (int i = buf.length; --i >= 0; )
			buf[i] = toUpperCyrillic(buf[i]);
	}
	
	/**
	 * Splits str into pieces that each fit within maxWidth, wrapping at the
	 * character level. Newlines in str are treated as hard line breaks
	 * and are not included in the result array.
	 */
	public static String[] splitLines(int mode, String str, int maxWidth) {
		char[] cbuf = new char[str.length()];
		Vector parts = new Vector(1);
		int segStart = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n' || str.charAt(i) == '\r') {
				splitIntoChunks(0, str, segStart, i, maxWidth, parts, cbuf);
				// A run of '\r' and '\n' counts as one break, so empty lines are dropped: "a\n\nb"
				// gives {"a","b"}.
				while (i < str.length() && (str.charAt(i) == '\n' || str.charAt(i) == '\r'))
					i++;
				segStart = i;
			}
		}
		if (segStart < str.length())
			splitIntoChunks(0, str, segStart, str.length(), maxWidth, parts, cbuf);
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
	
	/**
	 * Splits str into lines that fit maxWidth, breaking at line breaks.
	 */
	public static String[] splitByWidth(int mode, String str, int width,
			int maxWidth, int maxLenOrOpt) {
		if (isEmpty(str))
			return new String[0];
		char[] s = str.toCharArray();
		Vector parts = new Vector(1);
		int startX = 0;
		for (String part; (part = nextLineChunk(0, s, startX, 0, maxWidth)) != null; ) {
			parts.addElement(part);
			startX += part.length();
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Splits data on any occurrence of delim and returns the resulting String array,
	 * at least capacity elements long when capacity is not 0.
	 * Returns null when data is null or empty.
	 */
	public static String[] splitOnChar(String data, int capacity, char delim) {
		if (isEmpty(data))
			return null;
		Vector parts = new Vector(capacity);
		StringBuffer current = new StringBuffer(0);
		int len = data.length();
		int partCount = 0;
		for (int i = 0; i < len; i++) {
			if (data.charAt(i) == delim) {
				parts.insertElementAt(current.toString(), partCount++);
				current.setLength(0);
			} else {
				current.append(data.charAt(i));
			}
			// The last part is added only when the string does not end with delim. "a;b;" gives
			// {"a","b"}, while "a;;b" gives {"a","","b"} and ";a" gives {"","a"}.
			if (data.charAt(i) != delim && i == len - 1) {
				parts.insertElementAt(current.toString(), partCount++);
			}
		}
		// Extra slots stay null. splitOnChar("x", 2, '/') gives {"x", null}, which applyRuleList
		// and parseDateString rely on to index the second slot safely.
		String[] result = new String[capacity != 0 ? Core.max(capacity, parts.size()) : parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Looks up the values of the keys prms0..prms10 in src.
	 */
	public static String[] matchNumberedParams(String src, String prms, int offset) {
		String[] keys = new String[11];
		for (int k = 0; k < 11; k++)
			keys[k] = Core.findParam(src, concat2(prms, String.valueOf(k)));
		return keys;
	}
	
	/**
	 * Bubble-sorts a Vector of int arrays by element srcIdx (plus element
	 * srcIdx1 when it is not -1), then by element srcIdx2 when it is not -1.
	 */
	public static void sortIntArrays(Vector src, int srcIdx, int srcIdx1,
			int srcIdx2) {
		int l1, l2, size = src.size();
		for (int i = 0; i < size; i++)
			for (int j = 0; j < size - i - 1; j++) {
				int[] v1 = (int[]) src.elementAt(j);
				int[] v2 = (int[]) src.elementAt(j + 1);
				if (srcIdx1 != -1) {
					l1 = v1[srcIdx1];
					l2 = v2[srcIdx1];
				} else
					l1 = l2 = 0;
				// The primary key is v[srcIdx] plus v[srcIdx1]. The srcIdx2 tie-break checks
				// equality of v[srcIdx] alone.
				if (l1 + v1[srcIdx] > l2 + v2[srcIdx] ||
						(srcIdx2 != -1 && v1[srcIdx] == v2[srcIdx] && v1[srcIdx2] > v2[srcIdx2])) {
					src.setElementAt(v2, j);
					src.setElementAt(v1, j + 1);
				}
			}
	}
	
	/**
	 * Splits str[start..end) into pieces that fit maxWidth - 2 and adds them to parts.
	 */
	private static void splitIntoChunks(int font, String str, int start, int end, 
			int maxWidth, Vector parts, char[] scratchBuf) {
		int remaining = end - start;
		while (remaining > 0) {
			// The segment is recopied to offset 0 each round, so splitLen counts from start. cbuf
			// is sized to the whole string, which fits any segment.
			str.getChars(start, end, scratchBuf, 0);
			int splitLen = findSplitIndex(font, scratchBuf, remaining, maxWidth - 2, 0);
			// Zero means not even one char fits, and the rest of the segment is dropped.
			if (splitLen == 0)
				break;
			parts.addElement(new String(scratchBuf, 0, splitLen));
			if (splitLen >= end)  break;
			start += splitLen;
			remaining = end - start;
		}
	}	
	
	/**
	 * Bubble-sorts records (Object[]) by the lowercased name at index 1,
	 * folders first. Records of length 10 flagged on both sides are not swapped.
	 */
	public static void sortRecordsByName(Vector v, int sortColumn) {
		int l, i, j, n = v.size();
		for (i = 0; i < n; i++)
			for (l = 0, j = n - i - 1; l < j; l++) {
				Object[] o1 = (Object[]) v.elementAt(l), o2 = (Object[]) v.elementAt(l + 1);
				if ((o1.length != 10 || !Core.hasType(o1, 11) || !Core.hasType(o2, 11))
						&& compareNames(toLowerCyrillicString((String) o1[1]),
								toLowerCyrillicString((String) o2[1]), true) == 1) {
					v.setElementAt(o2, l);
					v.setElementAt(o1, l + 1);
				}
			}
	}
	
	public static boolean charsEqual(char c1, char c2, boolean caseSensitive) {
		if (!caseSensitive) {
			c1 = toLowerCyrillic(c1);
			c2 = toLowerCyrillic(c2);
		}
		return c1 == c2;
	}
	
	/**
	 * Sorts a Vector of Strings case-insensitively.
	 */
	public static void sortStringVector(Vector v) {
		String[] bufs = new String[v.size()];
		v.copyInto(bufs);
		sortStrings(bufs, 0, bufs.length, false);
		for (int l = bufs.length; --l >= 0; ) {
			v.setElementAt(bufs[l], l);
			bufs[l] = null;
		}
	}
	
	/**
	 * Splits s on every occurrence of separator; null if s is null.
	 */
	public static String[] splitOnSeparator(String s, String separator) {
		if (s == null)
			return null;
		Vector v = new Vector();
		int len = s.length(), len_sep = separator.length();
		// A trailing separator yields no trailing empty element, and "" gives an empty array. A
		// leading separator gives a leading "".
		for (int i = 0, j; i < len; i = j + len_sep) {
			j = s.indexOf(separator, i);
			if (j == -1)
				j = len;
			v.addElement(s.substring(i, j));
		}
		String[] v2 = new String[v.size()];
		v.copyInto(v2);
		return v2;
	}
	
	/**
	 * Removes control characters (range 0x0-0x1F) from str.
	 */
	static String stripControlChars(String str) {
		int len = str.length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			// Keeps space and above. Tab, '\r' and '\n' are removed.
			if (c > 31)
				sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Encodes str as CP1251 bytes and decodes them with the platform charset.
	 */
	public static String recodeToCp1251(String str) {
		try {
			byte[] b = encodeCp1251Chars(str.toCharArray());
			return new String(b, 0, b.length);
		} catch (Exception e) {
			return str;
		}
	}
	
	/** Formats the given timestamp (ms since epoch) as "D.MM.YY" short date string. */
	public static String formatShortDate(long timestamp) {
		String formattedDate;
		synchronized (sharedBuffer) {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.setTime(new Date(timestamp));
			sharedBuffer.setLength(0);
			sharedBuffer.append(cal.get(Calendar.DAY_OF_MONTH)).append('.');
			appendTwoDigits(sharedBuffer, cal.get(Calendar.MONTH) + 1);
			sharedBuffer.append('.').append(String.valueOf(cal.get(Calendar.YEAR)).substring(2));
			formattedDate = sharedBuffer.toString();
		}
		return formattedDate;
	}
	
	/**
	 * Pads the absolute value of num to width digits with leading zeros
	 * and prefixes '-' when num is negative.
	 */
	private static String padNumber(int num, int width) {
		// The width counts digits only. padNumber(7, 2) gives "07" and padNumber(-5, 3) gives
		// "-005".
		StringBuffer buf = new StringBuffer(width + 1);
		buf.append(Core.abs(num));
		while (buf.length() < width)
			buf.insert(0, '0');
		if (num < 0)
			buf.insert(0, '-');
		return buf.toString();
	}
	
	/**
	 * Returns the string lowercased with Cyrillic-aware lowercasing.
	 */
	public static String toLowerCyrillicString(String v) {
		char[] bufs = v.toCharArray();
		for (int l = bufs.length; --l >= 0; )
			bufs[l] = toLowerCyrillic(bufs[l]);
		return new String(bufs);
	}
	
	/**
	 * Applies the primary replacement rules (forward or backward set) to
	 * the string when that set is enabled.
	 */
	public static String applyReplacementRules(String in, boolean forward) {
		if (forward && Core.primaryRulesForwardEnabled || !forward && Core.primaryRulesBackwardEnabled) {
			String rulesStr = forward ? Core.primaryRulesForward : Core.primaryRulesBackward;
			in = applyRuleList(in, splitOnChar(rulesStr, 0, ';'), Core.primaryRulesCaseSensitive);
		}
		return in;
	}

	/**
	 * Applies the secondary replacement rules (forward or backward set) to
	 * the string when that set is enabled.
	 */
	public static String applySecondaryReplacementRules(String in, boolean forward) {
		if (forward && Core.secondaryRulesForwardEnabled || !forward && Core.secondaryRulesBackwardEnabled) {
			String rulesStr = forward ? Core.secondaryRulesForward : Core.secondaryRulesBackward;
			in = applyRuleList(in, splitOnChar(rulesStr, 0, ';'), Core.secondaryRulesCaseSensitive);
		}
		return in;
	}
	
	/**
	 * Applies "old/new" name rules to path from the last rule backwards and
	 * stops at the first rule that changes it. Empty or "*" parts of a rule
	 * take the corresponding part of path; a new name starting with '*' is
	 * appended to the current name.
	 */
	private static String applyRuleList(String path, String[] rules, boolean caseSensitive) {
		// Rules run from the last to the first, and the first rule that changes path wins; later
		// (earlier-listed) rules are not applied.
		// An empty rule list splits to null: no rule.
		for (int j = rules == null ? 0 : rules.length; --j >= 0; ) {
			String rule = rules[j];
			// The capacity of 2 guarantees terms[1] exists; a rule without '/' leaves it null,
			// read as "". An empty rule splits to null and is skipped.
			String[] terms = splitOnChar(rule, 2, '/');
			if (terms == null)
				continue;
			String oldTerm = nullToEmpty(terms[0]);
			String newTerm = nullToEmpty(terms[1]);
			//Split path and both rule parts into name and extension
			String pathName = FileUtils.baseName(path), pathExt = FileUtils.extension(path),
					oldName = FileUtils.baseName(oldTerm), oldExt = FileUtils.extension(oldTerm), 
					newName = FileUtils.baseName(newTerm), newExt = FileUtils.extension(newTerm);
			if (oldName.length()==0 || oldName.equals("*"))  oldName = pathName;
			if (oldExt.length() == 0 || oldExt.equals("*"))
				oldExt = pathExt;
			if (newName.length() == 0 || newName.equals("*"))
				newName = pathName;
			else if (newName.charAt(0) == '*') {
				// A new name like "**_x" loses all leading '*' and becomes the baseName of path
				// followed by "_x".
				while (startsWithChar(newName, '*'))
					newName = newName.substring(1);
				newName = concat2(pathName, newName);
			}
			if (newExt.length() == 0 || newExt.equals("*"))
				newExt = pathExt;
			if (oldExt.length() > 0)
				oldName = concat3(oldName, ".", oldExt);
			if (newExt.length() > 0)
				newName = concat3(newName, ".", newExt);
			final String pathBeforeReplacement = path;
			// This is a plain substring replace, so the old name matches anywhere inside path.
			path = replaceAllOccurrences(path, oldName, FileUtils.safeName(newName), caseSensitive);
			if (!pathBeforeReplacement.equals(path))
				break;
		}
		return path;
	}
	
	/** Formats a timestamp as "DD.MM.YYYY HH:MM:SS". */
	public static String formatDateTime(long timestamp, boolean local) {
		String formattedDate;
		synchronized (sharedBuffer) {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.setTime(new Date(timestamp));
			sharedBuffer.setLength(0);
			appendTwoDigits(sharedBuffer, cal.get(Calendar.DAY_OF_MONTH));
			sharedBuffer.append('.');
			appendTwoDigits(sharedBuffer, cal.get(Calendar.MONTH) + 1);
			sharedBuffer.append('.');
			appendTwoDigits(sharedBuffer, cal.get(Calendar.YEAR));
			sharedBuffer.append(' ');
			appendTwoDigits(sharedBuffer, cal.get(Calendar.HOUR_OF_DAY));
			sharedBuffer.append(':');
			appendTwoDigits(sharedBuffer, cal.get(Calendar.MINUTE));
			sharedBuffer.append(':');
			appendTwoDigits(sharedBuffer, cal.get(Calendar.SECOND));
			formattedDate = sharedBuffer.toString();
		}
		return formattedDate;
	}

	/** Formats the current date as "&lt;weekday&gt;, D/M/YY " followed by suffix. */
	public static String formatDayDate(String suffix) {
		String formattedDate;
		synchronized (sharedBuffer) {
			Calendar cal = currentCalendar(false, true);
			sharedBuffer.setLength(0);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so text indices 498..504 are used.
			sharedBuffer.append(Core.getText(497 + cal.get(Calendar.DAY_OF_WEEK))).append(", ")
					.append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).append('/')
					.append(String.valueOf(cal.get(Calendar.MONTH) + 1)).append('/')
					.append(String.valueOf(cal.get(Calendar.YEAR)).substring(2)).append(' ').append(suffix);
			formattedDate = sharedBuffer.toString();
		}
		return formattedDate;
	}
	
	/**
	 * Returns the offsets of the lines in value, starting at start; each
	 * following offset is the position after a line break.
	 */
	public static int[] findLineBreaks(final char[] value, int start, int count) {
		Vector breaks = new Vector();
		if (value.length != 0) {
			// For "ab\ncd" with count 5 the offsets are {0, 3}. A break as the last char adds no
			// offset, so "ab\n" gives {0}. An empty array gives {}.
			int end = count - 1, start0 = start;
			do {
				breaks.addElement(new Integer(start0));
				start0 = findLineEnd(value, start0, end);
			} while (start0 != -1);
		}
		int[] offsets = new int[breaks.size()];
		for (int i = 0; i < breaks.size(); i++)
			offsets[i] = ((Integer) breaks.elementAt(i)).intValue();
		return offsets;
	}
	
	/**
	 * Parses a decimal number, or a hex number prefixed with "0x" or '#'.
	 * Returns 0 for empty or invalid input.
	 */
	public static int parseIntOrHex(String str, int fallback) {
		if (isEmpty(str))  return 0;
		int r = 0;
		boolean isHex = str.startsWith("0x");
		if (isHex) {
			str = str.substring(2);
		} else {
			isHex = startsWithChar(str, '#');
			if (isHex)
				str = str.substring(1);
		}
		if (!isHex) {
			try {
				r = Integer.parseInt(str);
			} catch (Exception ex) {}
		} else {
			try {
				// The value is parsed as a long and truncated to int, so "0xFFFFFFFF" gives -1.
				// Invalid input leaves r at 0, and fallback is not returned.
				r = (int) Long.parseLong(str, 16);
			} catch (Exception ex) {}
		}
		return r;
	}
	
	/**
	 * Converts the hex digits found in buf to bytes, ignoring other characters.
	 * Returns an empty array on error.
	 */
	static byte[] hexCharsToBytes(char[] buf) {
		try	{
			int len = buf.length;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(len / 3);
			DataOutputStream dos = new DataOutputStream(baos);
			StringBuffer sbuf = new StringBuffer(256);
			String hex = "0123456789abcdefABCDEF";
			for (int l = 0, i; l < len; l += i) {
				sbuf.setLength(0);
				// Non-hex chars are skipped. Each chunk holds at most 256 digits, an even count,
				// so no pair is split across chunks. An odd final digit is dropped by
				// hexToBytePairs.
				for (i = 0; sbuf.length() < 256 && l+i < len; i++)
					if (hex.indexOf(buf[l + i]) != -1)	sbuf.append(String.valueOf(buf[l + i]));
				dos.write(hexToBytePairs(sbuf.toString()));
			}
			return baos.toByteArray();
		} catch (Throwable e) {	return new byte[0];	}
	}
	
	/**
	 * Splits chars[0..len) into lines and returns them as {start, end} pairs.
	 * Line breaks end a line; when font is not -1, a line is cut once it gets
	 * wider than firstLineWidth (first check) or lineWidth, preferably after
	 * a space or punctuation when wordWrap is set.
	 */
	public static Object[] wrapText(char[] chars, int start, int len, int font,
			int firstLineWidth, int lineWidth, boolean wordWrap, int padding) {
		Vector pairs = new Vector();
		int measured = 0;                          //number of width checks made so far
		int end = len;
		int index = 0;
		int rowStart = 0;
		boolean lineEnded = false;                 //track if last line was ended by newline
		int measureStart = start;
		while (index < end) {
			char ch = chars[index];
			
			switch (ch) {
				case '\r' :
					// A line break emits its line even when empty if the previous line also ended
					// on a break, so blank lines survive. A break at the very start emits nothing.
					if ((rowStart != index) || lineEnded)
						pairs.addElement(new int[]{rowStart, index});
					
					// "\r\n" counts as a single line break
					if (index + 1 < end && chars[index + 1] == '\n')
						index++;
					
					index++;
					rowStart = index;
					measureStart = index;
					lineEnded = true;
					continue;
					
				case '\n' :
					if ((rowStart != index) || lineEnded)
						pairs.addElement(new int[]{rowStart, index});
					
					// "\n\r" counts as a single line break
					if (index + 1 < end && chars[index + 1] == '\r')
						index++;
					
					index++;
					rowStart = index;
					measureStart = index;
					lineEnded = true;
					continue;
					
				default :
			}
			
			// The current char is counted before the width check, and the last char always closes
			// the final line.
			if (++index >= end) {
				pairs.addElement(new int[]{rowStart, index});
				lineEnded = false;
				continue;
			}
			
			if (font != -1) {
				int width = Core.charsWidth(font, chars, measureStart, index - measureStart, 1);
				// firstLineWidth applies to the first width check only; all later checks use
				// lineWidth.
				int maxLineWidth = ++measured == 1 ? firstLineWidth : lineWidth;
				if (width > maxLineWidth) {       //it's time to cut line
					int cutPosition = -1;
					
					if (wordWrap) { //cut after spaces and punctuation
						// Scans back from the char before index to just after measureStart for a
						// space, control char or punctuation. The cut goes after it.
						for (int i = index; --i > measureStart; ) {
							if ((chars[i] <= ' ') || (chars[i] == '-') || (chars[i] == ',')
									|| (chars[i] == '.') || (chars[i] == '!') || (chars[i] == '?')
									|| (chars[i] == ';') || (chars[i] == ':')) {
								cutPosition = i + 1;
								break;
							}
						}
					}
					
					if (cutPosition != -1) {
						int cutWidth = Core.charsWidth(font, chars, cutPosition, index - cutPosition, 1);
						// The soft cut is used only when the carried-over tail is narrower than
						// the limit. Otherwise the line is cut hard at index.
						if (cutWidth < maxLineWidth) {
							pairs.addElement(new int[]{rowStart, cutPosition});
						} else {
							pairs.addElement(new int[]{rowStart, index});
							cutPosition = index;
						}
					} else {
						pairs.addElement(new int[]{rowStart, index});
						cutPosition = index;
					}
					// Measuring restarts at the cut, so the carried-over chars are scanned again
					// for the next line.
					index = cutPosition;
					measureStart = cutPosition;
					rowStart = cutPosition;
					lineEnded = false;
				}
			}
		}
		
		// Text ending with a line break gets an empty last line.
		if (lineEnded && index >= end) {
			pairs.addElement(new int[]{rowStart, rowStart});
		}
		Object[] e = new Object[pairs.size()];
		for (int l = 0; l < pairs.size(); l++)
			e[l] = pairs.elementAt(l);
		return e;
	}
	
	/**
	 * Returns the index after the line break that ends the line starting at
	 * start, or -1 if the line runs past end.
	 */
	private static int findLineEnd(final char[] string, final int start, final
			int end) {
		char c = string[start];
		int index = start;
		for (boolean lineEndState = false; !lineEndState; ) {
			if (c == '\r') {
				// "\r\n" counts as a single line break
				if (++index < end && string[index] == '\n')
					index++;
				lineEndState = true;
			} else if (c == '\n') {
				// "\n\r" counts as a single line break
				if (++index < end && string[index] == '\r')
					index++;
				lineEndState = true;
			} else if (++index > end) {
				lineEndState = true;
			} else {
				c = string[index];
			}
		}
		
		// A break found at the very end also lands past end and reports -1.
		if (index > end) {
			index = -1;
		}
		
		return index;
	}
	
	/**
	 * Returns the current time adjusted by the configured time zone offset.
	 */
	public static long currentAdjustedTime() {
		return adjustForTimeZone(System.currentTimeMillis());
	}

	/**
	 * Returns a calendar in the default time zone set to Core.currentTime.
	 */
	public static Calendar currentCalendar(boolean precise, boolean adjusted) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(Core.currentTime(precise, adjusted)));
		return calendar;
	}
	
	/**
	 * Formats a time of day as "h:mm AM/PM" or "HH:mm" depending on the
	 * clock setting, with seconds when requested and enabled. A negative or
	 * out-of-range hourOfDay takes the hour from the calendar.
	 */
	public static String formatClockTime(int hourOfDay, boolean adjusted,
			Calendar alternativeDate, boolean withSeconds) {
		synchronized (sharedBuffer) {
			if (alternativeDate == null) {
				alternativeDate = currentCalendar(false, adjusted);
			}
			
			if (hourOfDay < 0 || hourOfDay > 23) {
				hourOfDay = alternativeDate.get(Calendar.HOUR_OF_DAY);
			}
			int minute = alternativeDate.get(Calendar.MINUTE);
			int hour;
			if (!Core.clock24h) {
				// The classical AM/PM time format
				boolean am = (hour = hourOfDay) < 12;
				
				if (!am) { // If PM, subtract 12 from the hour.
					hour -= 12;
				}
				
				sharedBuffer.setLength(0);
				// Midnight and noon both show as 12: hour 0 gives "12:05 AM" and 13 gives "1:05
				// PM". Here the hour is not padded; the 24-hour branch pads it.
				if (hour != 0) { // Convert midnight (0) to the "12" version.
					sharedBuffer.append(hour);
				}
				else {
					sharedBuffer.append(12);
				}
				
				sharedBuffer.append(':');
				appendTwoDigits(sharedBuffer, minute);
				
				if (withSeconds && Core.clockShowSeconds) {
					sharedBuffer.append(':');
					appendTwoDigits(sharedBuffer, alternativeDate.get(Calendar.SECOND));
				}
				if (am) {
					sharedBuffer.append(" AM");
				}
				else {
					sharedBuffer.append(" PM");
				}
			}
			else { // 24-hour time format
				hour = hourOfDay;
				sharedBuffer.setLength(0);
				appendTwoDigits(sharedBuffer, hour);
				sharedBuffer.append(':');
				appendTwoDigits(sharedBuffer, minute);
				
				if (withSeconds && Core.clockShowSeconds) {
					sharedBuffer.append(':');
					appendTwoDigits(sharedBuffer, alternativeDate.get(Calendar.SECOND));
				}
			}
			
			return sharedBuffer.toString();
			
		}
	}
	
	/**
	 * Appends the number to the buffer, with a leading zero when it is less than 10.
	 */
	private static void appendTwoDigits(StringBuffer toBuffer, int number) {
		if (number < 10) {
			toBuffer.append('0');
		}
		toBuffer.append(number);
	}

	/** Appends s unless it is null or empty. */
	private static void appendIfNotEmpty(StringBuffer toBuffer, String s) {
		// null and "" are skipped, so the concat methods never produce "null", and concat2(null,
		// null) gives "".
		if (!isEmpty(s))
			toBuffer.append(s);
	}

	public static String concat2(String s1, String s2) {
		StringBuffer buf = new StringBuffer();
		appendIfNotEmpty(buf, s1);
		appendIfNotEmpty(buf, s2);
		return buf.toString();
	}

	public static String concat3(String s1, String s2, String s3) {
		StringBuffer buf = new StringBuffer();
		appendIfNotEmpty(buf, s1);
		appendIfNotEmpty(buf, s2);
		appendIfNotEmpty(buf, s3);
		return buf.toString();
	}

	public static String concat4(String s1, String s2, String s3, String s4) {
		StringBuffer buf = new StringBuffer();
		appendIfNotEmpty(buf, s1);
		appendIfNotEmpty(buf, s2);
		appendIfNotEmpty(buf, s3);
		appendIfNotEmpty(buf, s4);
		return buf.toString();
	}

	public static String concat5(String s1, String s2, String s3, String s4, String s5) {
		StringBuffer buf = new StringBuffer();
		appendIfNotEmpty(buf, s1);
		appendIfNotEmpty(buf, s2);
		appendIfNotEmpty(buf, s3);
		appendIfNotEmpty(buf, s4);
		appendIfNotEmpty(buf, s5);
		return buf.toString();
	}

	public static String concat6(String s1, String s2, String s3, String s4, String s5, String s6) {
		return concat10(s1, s2, s3, s4, s5, s6, null, null, null, null);
	}

	public static String concat7(String s1, String s2, String s3, String s4, String s5, String s6, String s7) {
		return concat10(s1, s2, s3, s4, s5, s6, s7, null, null, null);
	}

	public static String concat10(String s1, String s2, String s3, String s4, String s5, String s6, String s7,
			String s8, String s9, String s10) {
		StringBuffer buf = new StringBuffer();
		appendIfNotEmpty(buf, s1);
		appendIfNotEmpty(buf, s2);
		appendIfNotEmpty(buf, s3);
		appendIfNotEmpty(buf, s4);
		appendIfNotEmpty(buf, s5);
		appendIfNotEmpty(buf, s6);
		appendIfNotEmpty(buf, s7);
		appendIfNotEmpty(buf, s8);
		appendIfNotEmpty(buf, s9);
		appendIfNotEmpty(buf, s10);
		return buf.toString();
	}

	/**
	 * Adds the configured time zone offset (hours and minutes) to ms.
	 */
	public static long adjustForTimeZone(long ms) {
		// +3 h 30 min adds 10,800,000 + 1,800,000 = 12,600,000 ms.
		return ms + 3600000 * Core.timeZoneHours + 60000 * Core.timeZoneMinutes;
	}

	/**
	 * Parses a date string in the format "dd.MM.yyyy HH:mm[:ss]" and returns
	 * the corresponding millisecond value, or 0 if it is empty or invalid.
	 */
	public static long parseDateString(String dateStr) {
		long timeMs;
		
		if (isEmpty(dateStr)) {
			timeMs = 0;
		}
		else {
			// Split into date and time
			String[] date_time = splitOnChar(dateStr, 2, ' ');
			// The capacity of 2 keeps date_time[1] in range even without a space.
			String date = date_time[0];
			String time = date_time[1];
			
			// Parse date
			int day, month, year;
			String[] dmy = isEmpty(date) ? new String[3] : splitOnChar(date, 3, '.');
			day = parseIntOrDefault(dmy[0], -1);
			month = parseIntOrDefault(dmy[1], -1);
			year = parseIntOrDefault(dmy[2], -1);
			
			// Parse time
			int  minute, hour, second;
			// A missing date or time part gives null slots, which fail to parse below.
			String[] hms = isEmpty(time) ? new String[3] : splitOnChar(time, 3, ':');
			hour = parseIntOrDefault(hms[0], -1);
			minute = parseIntOrDefault(hms[1], -1);
			// A missing seconds part is null, fails to parse, and so defaults to 0 rather than
			// failing the date.
			second = parseIntOrDefault(hms[2], 0);
			
			if ((day == -1) || (month == -1) || (year == -1) || (hour == -1)
					|| (minute == -1) || second == -1) {
				timeMs = 0;
			}
			else {
				month--; // Calendar months are 0-based
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, second);
				timeMs = calendar.getTime().getTime();
			}
		}
		return timeMs;
	}

	/**
	 * Builds a file name from the current adjusted date and time.
	 */
	public static String generateTempName() {
		return FileUtils.safeName(formatDateTime(adjustForTimeZone(System.currentTimeMillis()), true).replace('.', Character.MIN_VALUE)).replace(' ', '_');
	}

	/**
	 * Returns the last two upper-case hex digits of num, zero-padded
	 * (e.g., 10 gives "0A").
	 */
	public static String toHexByte(int num) {
		// Only the low two hex digits survive: 255 gives "FF", 256 gives "00" and -1 gives "FF".
		String str = "0" + Integer.toHexString(num).toUpperCase();
		return str.substring(str.length() - 2);
	}

	/**
	 * Returns the number of bytes needed to encode the given string
	 * in UTF-8 (modified: '\0' counts as two bytes).
	 *
	 * @param toEncode String to encode
	 *
	 * @return Number of bytes needed
	 */
	public static int encodedLength(String toEncode) {
		int length = 0;
		
		for (int i = 0; i < toEncode.length(); i++) {
			char c = toEncode.charAt(i);
			
			// '\0' falls to the two-byte branch, as in DataOutputStream.writeUTF. Each half of a
			// surrogate pair counts 3 bytes.
			if ((c > 0) && (c <= 0x7F)) {
				// Single-byte encoding.
				length += 1;
			}
			else {
				if (c > 0x7FF) {
					// Three-byte encoding.
					length += 3;
				}
				else {
					// Two-byte encoding.
					length += 2;
				}
			}
		}
		
		return length;
	}

	public static String toUpperCyrillicString(String v) {
		char[] bufs = v.toCharArray();
		for (int l = bufs.length; --l >= 0; )
			bufs[l] = toUpperCyrillic(bufs[l]);
		return new String(bufs);
	}

	public static char toLowerCyrillic(char c) {
		// U+00D7 sits in the gap between the two Latin-1 ranges and is left to
		// Character.toLowerCase.
		if ((c < 'A' || c > 'Z') && (c < '\u00c0' || c > '\u00d6') && (c < '\u00d8' || c > '\u00de')
				&& (c < '\u0400' || c > '\u042f'))
			return Character.toLowerCase(c);
		// U+0400..U+040F move up by 80 onto U+0450..U+045F, e.g. U+0401 becomes U+0451. A-Z, the
		// Latin-1 capitals and U+0410..U+042F move up by 32.
		if (c > 'Z' && (c < '\u0410' || c > '\u042f'))
			return (char) (c < '\u0410' ? c + 80 : c + 32);
		return (char) (c + 32);
	}

	////////////////////////////////////////////////////////////////////////////
	// Methods to handle base64 encoding and decoding
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Encodes the first num bytes of buf as Base64.
	 *
	 * @param buf Byte array to encode
	 *
	 * @return Base64-encoded byte array
	 */
	public static byte[] base64Encode(final byte[] buf, int start, int num) {
		char[] base64Alphabet = base64Alphabet();
		
		// Output length is ((num + 2) / 3) * 4. num 5 gives 8 bytes, the last one '='. num 0 gives
		// an empty array.
		byte[] base64;
		int i = 0;
		
		// Determine the length of the output.
		base64 = new byte[((num + 2) / 3) << 2];
		
		// Walk through the buffer and get the output.
		for (int j = 0; j < base64.length; j += 4) {
			byte bufByte0 = buf[0 + i];
			
			// Encode the first of the three bytes.
			base64[j] = (byte) base64Alphabet[(bufByte0 & 0xFC) >>> 2];
			
			// Are there two more bytes?
			if (num - i > 2) {
				byte bufByte1 = buf[1 + i];
				byte bufByte2 = buf[2 + i];
				
				// Yes, so encode the second byte.
				base64[j + 1] = (byte) base64Alphabet[((bufByte0 & 0x03) << 4)
					+ ((bufByte1 & 0xF0) >>> 4)];
				
				// Encode the third byte.
				base64[j + 2] = (byte) base64Alphabet[((bufByte1 & 0x0F) << 2)
					+ ((bufByte2 & 0xC0) >>> 6)];
				
				// And finally, the fourth.
				base64[j + 3] = (byte) base64Alphabet[bufByte2 & 0x3F];
			}
			
			// Fewer than three bytes left: pad with '='.
			else {
				if (num - i > 1) {
					byte bufByte1 = buf[1 + i];
					
					base64[j + 1] = (byte) base64Alphabet[((bufByte0 & 0x03) << 4)
						+ ((bufByte1 & 0xF0) >>> 4)];
					
					base64[j + 2] = (byte) base64Alphabet[((bufByte1 & 0x0F) << 2)];
					base64[j + 3] = '=';
				}
				else {
					base64[j + 1] = (byte) base64Alphabet[((bufByte0 & 0x03) << 4)];
					base64[j + 2] = '=';
					base64[j + 3] = '=';
				}
			}
			
			i += 3;
		}
		
		return base64;
	}


	/**
	 * Converts a Base64-encoded byte array back to the original bytes.
	 *
	 * @param base64 Base64-encoded bytes
	 *
	 * @return New byte array containing the original data
	 */
	public static byte[] base64Decode(final byte[] base64) throws IOException {
		char[] base64Alphabet = base64Alphabet();
		int paddingBytes;
		
		// Store each value from the 64-byte alphabet.
		byte[] buffer;
		int i = 0;
		// Input is masked to 7 bits below, so a 128-entry table covers every index. Unused entries
		// stay -1 and are rejected.
		int[] alphabet = new int[128];
		byte bufferB0, bufferB1, bufferB2, bufferB3;
		int buffer0, buffer1, buffer2, buffer3;
		
		// Clear out the alphabet translation array.
		for (i = 0; i < alphabet.length; i++) {
			alphabet[i] = -1;
		}
		
		// Initialize the alphabet translation array.
		for (i = 0; i < base64Alphabet.length; i++) {
			alphabet[base64Alphabet[i]] = i;
		}
		
		// If the buffer length is not a multiple of 4,
		// then we have a bad value.
		if ((base64.length & 0x03) != 0)
			throw new IOException("Base64 string length is not multiple of 4");
		
		// Determine the number of bytes in the output buffer.
		i = (base64.length >> 2) * 3;
		
		// If there is an equals-sign at the end of the
		// base64 array, then we need to subtract one or
		// two bytes from the end.
		if (base64.length > 0 && base64[base64.length - 1] == '=') {
			// "QQ==" is 4 bytes, which is 3 - 2 = 1 output byte.
			i--;
			
			// If there are two equals sign, we need to
			// subtract another byte.
			if (base64[base64.length - 2] == '=')
				i--;
		}
		
		// Initialize the buffer to the right size.
		buffer = new byte[i];
		
		// Loop through the base64 buffer and convert it
		// to the original byte array.
		i = 0;
		for (int j = 0; j < base64.length; i += 3, j += 4) {
			// Store each byte from the current 4 bytes of base64.
			char thirdChar = (char) base64[j + 2];
			char fourthChar = (char) base64[j + 3];
			bufferB0 = (byte) (base64[0 + j] & 0x007F);
			bufferB1 = (byte) (base64[1 + j] & 0x007F);
			bufferB2 = (byte) (thirdChar & 0x007F);
			bufferB3 = (byte) (fourthChar & 0x007F);
			
			// Now we use the alphabet array we created before
			// to get the 6-bit value from each byte.
			buffer0 = alphabet[bufferB0];
			buffer1 = alphabet[bufferB1];
			
			// '=' is honoured only in the last two positions of a group. Elsewhere it maps to -1
			// and throws.
			if (fourthChar == '=') {
				paddingBytes = 1;
				
				if (thirdChar == '=') {
					paddingBytes = 2;
					buffer2 = buffer3 = 0;
				}
				else {
					buffer2 = alphabet[bufferB2];
					buffer3 = 0;
				}
			}
			else {
				buffer2 = alphabet[bufferB2];
				buffer3 = alphabet[bufferB3];
				paddingBytes = 0;
			}
			
			// Make sure each byte is a valid character from the alphabet.
			if (buffer0 < 0 || buffer1 < 0 || buffer2 < 0 || buffer3 < 0)
				throw new IOException("Invalid character in Base64 string");
			
			// Now store the four 6-bit chunks into three 8-bit
			// bytes.
			buffer[i] = (byte) ((buffer0 << 2) & 0xFC
				| (buffer1 >>> 4) & 0x03);
			
			if (paddingBytes < 2) {
				buffer[i + 1] = (byte) ((buffer1 << 4) & 0xF0
					| (buffer2 >>> 2) & 0x0F);
				
				if (paddingBytes <= 0)
					buffer[i + 2] = (byte) ((buffer2 << 6) & 0xC0
						| buffer3 & 0x3F);
			}
		}
		
		return buffer;
	}

	/**
	 * Converts a string of hex digit pairs to bytes.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() >> 1];
		// An odd length throws StringIndexOutOfBoundsException on the last pair. A non-hex pair
		// throws NumberFormatException.
		for (int i = 0; i < hex.length(); i += 2)
			bytes[i >> 1] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		return bytes;
	}

	/**
	 * Converts a string of hex digit pairs to bytes; a trailing odd digit is ignored.
	 */
	public static byte[] hexToBytePairs(String hex) {
		byte[] buf = new byte[hex.length()>>1];
		for(int i=0; i<buf.length; i++)
			buf[i] = (byte) Integer.parseInt(hex.substring(i<<1, (i<<1) + 2), 16);
		return buf;
	}

	/** Decimal text of n. */
	public static String formatNumber(int n) {
		return String.valueOf(n);
	}

	/** The part of path after its last '/', or the whole path when it has none. */
	public static String lastSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The root of a file URL in mount-key form: "file:///e/a.zip/x" gives "e/". A path with no
	 * '/' after the root is returned whole.
	 */
	public static String rootPath(String url) {
		if (url.startsWith("file:///"))
			url = url.substring(8);
		int slash = url.indexOf('/');
		return slash == -1 ? url : url.substring(0, slash + 1);
	}
}
