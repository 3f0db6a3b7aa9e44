/*
 * Parses an ISO 8601 duration once into signed amounts per Calendar field plus milliseconds.
 * getTimeInMillis then adds those amounts to a given start on a Calendar in the default zone, so
 * the same duration can have different lengths from different starts.
 */
package com.calrilin.android.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO 8601 duration, PnYnMnWnDTnHnMnS, such as P1D or PT12H. The seconds may have a fraction,
 * and a leading '-' makes the duration negative.
 */
public class Duration {

	private static final Pattern FORMAT = Pattern.compile(
			"(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:[.,](\\d+))?S)?)?");

	// The Calendar field of each amount, in the order of the pattern's groups 2 to 8.
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };

	private final int[] amounts = new int[FIELDS.length];
	private final int milliseconds;

	/**
	 * Throws IllegalArgumentException when the text is not such a duration.
	 */
	public Duration(String text) {
		final Matcher matcher = FORMAT.matcher(text);
		// "P" and a "T" with nothing after them match the pattern but name no amount.
		if (!matcher.matches() || text.endsWith("P") || text.endsWith("T")) {
			throw new IllegalArgumentException("Not an ISO 8601 duration: " + text);
		}
		final int sign = matcher.group(1) == null ? 1 : -1;
		for (int i = 0; i < FIELDS.length; ++i) {
			final String amount = matcher.group(i + 2);
			// Every amount carries the sign, so -P1DT12H stores -1 day and -12 hours. A number
			// past int range makes parseInt throw NumberFormatException, which is itself an
			// IllegalArgumentException.
			amounts[i] = amount == null ? 0 : sign * Integer.parseInt(amount);
		}
		final String fraction = matcher.group(9);
		// The fraction is padded and cut to three digits: 2.5S gives "500" and 500 ms, 0.25S gives
		// 250, and 0.1234S drops the 4 to give 123.
		milliseconds = fraction == null ? 0 : sign * Integer.parseInt((fraction + "00").substring(0, 3));
	}

	/**
	 * The milliseconds from start to start plus this duration, so that months and years have
	 * their real lengths from that date.
	 */
	public long getTimeInMillis(Date start) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		for (int i = 0; i < FIELDS.length; ++i) {
			calendar.add(FIELDS[i], amounts[i]);
		}
		calendar.add(Calendar.MILLISECOND, milliseconds);
		return calendar.getTimeInMillis() - start.getTime();
	}
}
