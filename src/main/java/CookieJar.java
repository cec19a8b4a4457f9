/*
 * Keeps one shared table that maps a key to a single merged cookie string of "name=value" pairs
 * joined by "; ". setCookie parses the new text and adds any names from the stored string that the
 * new text lacks. It then drops five attribute names, joins the pairs again and replaces the
 * entry. getCookie reads an entry back and clearCookies empties the table. The joined pairs follow
 * Hashtable enumeration order, not input order.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class CookieJar {

  /**
   * Static and shared by every caller, filled only through setCookie and emptied by clearCookies.
   */
  public static Hashtable cookies;

  static {
    cookies = new Hashtable();
  }

  public static String getCookie(String key) {
    // Hashtable rejects null keys, so a null key returns null here instead of throwing.
    if ((key != null) && cookies.containsKey(key)) {
      return (String) cookies.get(key);
    }
    return null;

  }

  /**
   * Splits on "; " and cuts each segment at its first '='. A segment without '=' becomes a name
   * with an empty value, empty names are dropped, and a later duplicate name overwrites an earlier
   * one. Example: "a=1; b; c=x==" gives a to "1", b to "", c to "x==".
   */
  private static Hashtable parseCookies(String value) {
    Hashtable jar = new Hashtable();
    String arr[] = Cp1251Text.splitOnSeparator(value, "; ");
    if (arr != null) {
      for (int i = 0; i < arr.length; i++) {
        // A value may hold '=' itself (base64 padding), so only the first one splits.
        int eq = arr[i].indexOf('=');
        String[] pair = (eq < 0) ? new String[] {arr[i]} : new String[] {arr[i].substring(0, eq), arr[i].substring(eq + 1)};
        if (Cp1251Text.isNotEmpty(pair[0])) {
          jar.put(pair[0], ((pair.length > 1) ? pair[1] : ""));
        }
      }
    }
    return jar;
  }

  public static void clearCookies() {
    cookies.clear();
  }

  public static void setCookie(String key, String value) {
    if ((key == null) || (value == null)) {
      return;
    }
    String savedCookie = null;
    // New pairs win and old names only fill gaps. Example: stored "a=1; b=2" plus new "b=3;
    // path=/" merges to a=1, b=3, path=/, and the removals below leave "a=1; b=3" in table order.
    Hashtable newCookies = parseCookies(value);
    if (newCookies != null) {
      Hashtable oldCookies = parseCookies(getCookie(key));
      if (oldCookies != null) {
        for (Enumeration keysOld = oldCookies.keys(); keysOld.hasMoreElements(); ) {
          String oKey = (String) keysOld.nextElement();
          String oValue = (String) oldCookies.get(oKey);
          if (!newCookies.containsKey(oKey)) {
            newCookies.put(oKey, oValue);
          }
        }
      }
      // Matching is exact and case-sensitive, so "Path" or "domain" would stay in the stored
      // string.
      newCookies.remove("path");
      newCookies.remove("Domain");
      newCookies.remove("Secure");
      newCookies.remove("HttpOnly");
      newCookies.remove("Expires");

      StringBuffer sb = new StringBuffer();
      if (newCookies != null) {
        for (Enumeration keys = newCookies.keys(); keys.hasMoreElements(); ) {
          String oKey = (String) keys.nextElement();
          String oValue = (String) newCookies.get(oKey);
          if ((oKey != null) && (oValue != null)) {
            if (sb.length() > 0) {
              sb.append("; ");
            }
            sb.append(oKey).append("=").append(oValue);
          }
        }
      }
      savedCookie = sb.toString();
    }
    // The old entry is always replaced. If the new text held only removed attribute names and no
    // stored pairs, the key ends up mapped to "".
    if (cookies.containsKey(key)) {
      cookies.remove(key);
    }
    if (savedCookie != null) {
      cookies.put(key, savedCookie);
    }
  }
}
