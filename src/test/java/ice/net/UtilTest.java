/*
 * Checks that Util.parseDate reads four date forms to the same instant with English names and GMT,
 * whatever the default locale, and gives null for null, a bare number or a date without a time.
 */
package ice.net;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class UtilTest {

    @Test
    public void parsesTheFourHttpDateFormsInEnglishAndGmt() {
        Locale before = Locale.getDefault();
        // With a German default, parsing would fail if day or month names were taken from the
        // default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            long t = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
            assertEquals(t, Util.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
            assertEquals(t, Util.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
            assertEquals(t, Util.parseDate("Sun, 06-Nov-1994 08:49:37 GMT").getTime());
            assertEquals(t, Util.parseDate("Sun Nov  6 08:49:37 1994").getTime());
        } finally {
            Locale.setDefault(before);
        }
        assertNull(Util.parseDate(null));
        assertNull(Util.parseDate("0"));
        assertNull(Util.parseDate("Sun, 06 Nov 1994"));
    }
}
