package ice.net;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Util {

    /**
     * RFC 1123, then RFC 850 and the cookie form (both read by "dd-MMM-yy", which takes two or
     * four digit years), then asctime.
     */
    private static final String[] DATE_FORMS = {
        "EEE, dd MMM yyyy HH:mm:ss z",
        "EEE, dd-MMM-yy HH:mm:ss z",
        "EEE MMM d HH:mm:ss yyyy"
    };

    /**
     * Parses an HTTP date in English and GMT; null or text in none of the forms gives null.
     */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // Trimmed first, since a form only counts when it consumes the whole text.
        text = text.trim();
        for (int i = 0; i < DATE_FORMS.length; i++) {
            // A new SimpleDateFormat for each form and call, as it is not thread-safe; Locale.US
            // keeps English day and month names.
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMS[i], Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(text, pos);
            // Trailing text makes a form fail and the next is tried; "Sun, 06 Nov 1994 08:49:37
            // GMT" matches the first form.
            if (d != null && pos.getIndex() == text.length()) {
                return d;
            }
        }
        return null;
    }
}
