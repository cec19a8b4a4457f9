/**
 * IDNA encoding of a URL authority: each host label with a character above 127 becomes "xn--" and
 * its Punycode (RFC 3492). User info and port are kept as they are.
 */
public class AuthorityEncoder {
	/**
	 * Base 36, thresholds 1 to 26, skew 38, damp 700, bias 72 and start 128 are the fixed Punycode
	 * parameters; any other value gives labels that other IDNA encoders do not decode.
	 */
	private static final int BASE = 36;
	private static final int TMIN = 1;
	private static final int TMAX = 26;
	private static final int SKEW = 38;
	private static final int DAMP = 700;
	private static final int INITIAL_BIAS = 72;
	private static final int INITIAL_N = 128;

	/**
	 * Throws IllegalArgumentException when a label overflows the Punycode arithmetic.
	 */
	public static String encode(String authority) {
		int hostStart = authority.lastIndexOf('@') + 1;
		int hostEnd = authority.indexOf(':', hostStart);
		if (hostEnd == -1) {
			hostEnd = authority.length();
		}
		String host = authority.substring(hostStart, hostEnd);
		// An all-ASCII host returns the same string, unchanged.
		if (isAscii(host)) {
			return authority;
		}
		StringBuffer buffer = new StringBuffer(authority.length() + 16);
		buffer.append(authority.substring(0, hostStart));
		int start = 0;
		while (true) {
			int dot = host.indexOf('.', start);
			// Splitting on '.' keeps every dot, and an empty label (a trailing dot) counts as
			// ASCII and is kept.
			String label = dot == -1 ? host.substring(start) : host.substring(start, dot);
			if (isAscii(label)) {
				buffer.append(label);
			} else {
				buffer.append("xn--").append(punycode(Cp1251Text.toLowerCyrillicString(label)));
			}
			if (dot == -1) {
				break;
			}
			buffer.append('.');
			start = dot + 1;
		}
		// The port and anything after the host go back on unchanged.
		buffer.append(authority.substring(hostEnd));
		return buffer.toString();
	}

	private static boolean isAscii(String text) {
		for (int i = text.length(); --i >= 0;) {
			if (text.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	// RFC 3492 section 6.3, over code points (a surrogate pair counts as one).
	static String punycode(String label) {
		int[] input = new int[label.length()];
		int length = 0;
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			// A high surrogate with no low one after it stays a code point of its own.
			if (c >= 0xD800 && c <= 0xDBFF && i + 1 < label.length()) {
				char low = label.charAt(i + 1);
				if (low >= 0xDC00 && low <= 0xDFFF) {
					input[length++] = 0x10000 + ((c - 0xD800) << 10) + (low - 0xDC00);
					i++;
					continue;
				}
			}
			input[length++] = c;
		}
		StringBuffer output = new StringBuffer(length + 8);
		// The ASCII code points come first, in order, followed by '-' only when there are any.
		for (int i = 0; i < length; i++) {
			if (input[i] < 128) {
				output.append((char) input[i]);
			}
		}
		int basic = output.length();
		int handled = basic;
		if (basic > 0) {
			output.append('-');
		}
		int n = INITIAL_N;
		int delta = 0;
		int bias = INITIAL_BIAS;
		// Each pass takes the smallest code point m not below n and encodes every place it occurs;
		// e.g. "ü" (252): delta 124, which gives the digits 't', 'd', 'a', so "tda".
		while (handled < length) {
			int m = Integer.MAX_VALUE;
			for (int i = 0; i < length; i++) {
				if (input[i] >= n && input[i] < m) {
					m = input[i];
				}
			}
			// Checked before delta grows by (m - n) * (handled + 1), so the int never wraps.
			if (m - n > (Integer.MAX_VALUE - delta) / (handled + 1)) {
				throw new IllegalArgumentException("overflow");
			}
			delta += (m - n) * (handled + 1);
			n = m;
			for (int i = 0; i < length; i++) {
				if (input[i] < n) {
					if (delta == Integer.MAX_VALUE) {
						throw new IllegalArgumentException("overflow");
					}
					delta++;
				}
				if (input[i] == n) {
					int q = delta;
					for (int k = BASE;; k += BASE) {
						// t is bias-relative, clamped to 1..26.
						int t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);
						if (q < t) {
							break;
						}
						output.append(digit(t + (q - t) % (BASE - t)));
						q = (q - t) / (BASE - t);
					}
					output.append(digit(q));
					// The first delta of a label is damped by 700, each later one halved.
					bias = adapt(delta, handled + 1, handled == basic);
					delta = 0;
					handled++;
				}
			}
			// Moves past m, so the next pass looks only above it.
			delta++;
			n++;
		}
		return output.toString();
	}

	private static int adapt(int delta, int points, boolean first) {
		delta = first ? delta / DAMP : delta >> 1;
		delta += delta / points;
		int k = 0;
		while (delta > ((BASE - TMIN) * TMAX) >> 1) {
			delta /= BASE - TMIN;
			k += BASE;
		}
		return k + (BASE - TMIN + 1) * delta / (delta + SKEW);
	}

	private static char digit(int d) {
		// Digits 0..25 are 'a'..'z', 26..35 are '0'..'9'.
		return (char) (d < 26 ? 'a' + d : '0' + d - 26);
	}
}
