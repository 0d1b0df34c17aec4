/*
 * Keeps cookies in a static two-level table, keyed first by a domain string and then by cookie
 * name. storeCookies caps the incoming values at 1024 bytes in total and picks a domain key with
 * findDomain. It then splits each value on semicolons into name/value pairs and merges them under
 * that key. getCookieHeader looks up the same key for a url and joins its pairs into one header
 * string. Both public methods are synchronized on the class, and findDomain is only called from
 * them, so the shared table is only read or changed under that lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CookieJar {
	/**
	 * Maps a domain key to a Hashtable of cookie name to value; the key is a stored prefix of
	 * absolute urls, or a full absolute url when no stored key matched at the time of storing.
	 */
	private static Hashtable cookieJar = new Hashtable();

// Returns the stored domain that the url starts with, or the absolute url itself.
private static String findDomain(String url){
String urlAbs = MenuList.toAbsoluteUrl(url);
String thisDomain = "";
	Enumeration domains = cookieJar.keys();
	while (domains.hasMoreElements()) {
		thisDomain = (String) domains.nextElement();
		
		if (matchesDomain(urlAbs, thisDomain)) {
			break;
		}
		// Reset on every miss so that, if the loop ends without a match, the last key examined is
		// not returned by mistake.
		thisDomain = "";
	}
	
	if (thisDomain.equals("")) 
		thisDomain = urlAbs;
		
	return thisDomain;
}

private static boolean matchesDomain(String urlAbs, String domain) {
	if (!urlAbs.startsWith(domain)) {
		return false;
	}
	if (urlAbs.length() == domain.length()) {
		return true;
	}
	int hostStart = domain.indexOf("://");
	// Skips past the scheme separator so the slashes in "://" are not taken for a path.
	hostStart = hostStart != -1 ? hostStart + 3 : 0;
	if (domain.indexOf('/', hostStart) != -1) {
		return true;
	}
	return "/?#".indexOf(urlAbs.charAt(domain.length())) != -1;
}

/**
 * Joins the entries stored under the url's domain key as "n1=v1; n2"; names with empty values are
 * written bare, and the order follows Hashtable enumeration, not the order stored. Returns an
 * empty string when the key has nothing stored.
 */
public static final synchronized String getCookieHeader(String url) {

	String cookieStr = "";

	String thisDomain = findDomain(url);

	if (cookieJar.containsKey(thisDomain)) {

		Hashtable cookieDomain = (Hashtable) cookieJar.get(thisDomain);

		for (Enumeration names = cookieDomain.keys(); names.hasMoreElements();) {
			String thisName = (String) names.nextElement();
			String thisValue = (String) cookieDomain.get(thisName);
				
			if (!thisValue.equals("")) {
				thisName = thisName + "=" + thisValue;
			}

			String delim;
			// The delimiter is left off after the last entry so the header does not end in "; ".
			if (names.hasMoreElements()) {
				delim = "; ";
			} else {
				delim = "";
			}

			cookieStr += thisName + delim;
		}

		return cookieStr;
	}

	return "";
}

	/**
	 * Returns the domain key used, or null for a null or empty array; when truncating it writes
	 * into the caller's array.
	 */
	public static final synchronized String storeCookies(String url, final String[] cookieValues) {
int limit = 1024;
int currentTotal = 0;

String domain;
int i = 0;
	
	if(cookieValues == null || cookieValues.length == 0){
		return null;
	}
	
	int cookieCount = cookieValues.length;

	// Only the cookies fitting within 1024 bytes in total are stored
	for(i = 0; i < cookieCount; i++){
		// Sizes are counted as bytes in the platform encoding. Example: values of 600 and 500
		// bytes give a running total of 1100 > 1024, so remaining = 1024 - 600 = 424; the second
		// value is cut to 424 chars, but cookieCount becomes 1, so only the first value is stored.
		int size = cookieValues[i].getBytes().length;
		currentTotal += size;
		
		
		if(currentTotal > limit){
			int remaining = limit - (currentTotal - size);

			
			if(remaining < cookieValues[i].length()){
				cookieValues[i] = cookieValues[i].substring(0, remaining);
			}
			cookieCount = i;
			
			
			break;
		}
	}

	

	
	domain = findDomain(url);
	

	for(i = 0; i < cookieCount; i++){
		String cookieValue = cookieValues[i];

		Hashtable cookie = new Hashtable();

		// Every semicolon-separated part becomes one entry, not just the first; a part without '='
		// is kept with an empty value, and a repeated name keeps the later value.
		String[] cookieSplit = MenuList.splitByDelimiter(cookieValue, ";");
		for (int j = 0; j < cookieSplit.length; j++) {
			String cView = cookieSplit[j];
			cView = cView.trim();

			if (!cView.equals("")) {
				String thisField;
				String thisFieldValue;

				int pos;
				if ((pos = cView.indexOf("=")) != -1) {
					thisField = cView.substring(0, pos);
					thisFieldValue = cView.substring(pos + 1, cView.length());
				} else {
					thisField = cView;
					thisFieldValue = "";
				}
				cookie.put(thisField, thisFieldValue);
			}
		}
		
		

		// Merging keeps the domain's other names and replaces values of names seen again.
		if (cookieJar.containsKey(domain)) {
			Hashtable cookieDomain = (Hashtable) cookieJar.get(domain);
			
			for(Enumeration names = cookie.keys(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				String val = (String) cookie.get(name);
				

				cookieDomain.put(name, val);
			}
			
		} else {

			// The new per-cookie table itself becomes the domain's table, so later values in this
			// loop are merged into it.
			cookieJar.put(domain, cookie);
			
		}
		
		
	}

	return domain;
	}
}
