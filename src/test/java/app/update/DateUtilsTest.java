/*
 * Checks that the server and raw patterns format and parse the same instant, and that null, empty
 * or unreadable input gives null or "" instead of throwing.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void serverAndLockTextsRoundTrip() {
		Date date = DateUtils.parseDate("2024-03-05 07:08:09");
		assertEquals("2024-03-05 07:08:09", DateUtils.formatDisplay(date));
		assertEquals("2024-03-05 07:08", DateUtils.formatDateTime(date));
		assertEquals("2024-03-05", DateUtils.formatDate(date));
		assertEquals("20240305070809", DateUtils.toRawString(date));
		// Both parse calls use the default time zone, so the raw text reads back to the same
		// instant.
		assertEquals(date, DateUtils.parseDate("20240305070809"));
		assertEquals(date, DateUtils.parseDate(DateUtils.formatDisplay(date)));
		// now() is used for file names, so it must contain no colon, slash or space.
		assertFalse(DateUtils.now().matches(".*[:/ ].*"));
	}

	@Test
	public void missingDatesAreSafe() {
		assertNull(DateUtils.parseDate(null));
		assertNull(DateUtils.parseDate(""));
		assertNull(DateUtils.parseDate("no date"));
		assertEquals("", DateUtils.formatDisplay(null));
		assertEquals("", DateUtils.formatDateTime(null));
		assertEquals("", DateUtils.formatDate(null));
		assertEquals("", DateUtils.toRawString(null));
	}
}
