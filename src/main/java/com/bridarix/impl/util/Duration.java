/*
 * Parses durations written as a count plus a unit suffix, such as "15m", and converts them to
 * seconds, milliseconds or microseconds. Each Scale holds its length in milliseconds, so a
 * conversion multiplies the amount up to milliseconds and then divides by the target unit.
 */
package com.bridarix.impl.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duration
{
    /**
     * matches() must cover the whole string, so "10" with no suffix and "1.5s" are both rejected,
     * and a negative sign cannot appear.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("([0-9]+)([^0-9]+)");

    public static final String suffixesShort = "ms/s/m/h/d/w";
    public static final String suffixesLong = "milliseconds/seconds/minutes/hours/days/weeks";

    public enum Scale
    {
        MILLISECONDS(1L, "ms"),
        SECONDS(MILLISECONDS.value * 1000, "s"),
        MINUTES(SECONDS.value * 60, "m"),
        HOURS(MINUTES.value * 60, "h"),
        DAYS(HOURS.value * 24, "d"),
        WEEKS(DAYS.value * 7, "w");

        private long value;
        private String suffix;

        Scale(long value, String suffix)
        {
            this.value = value;
            this.suffix = suffix;
        }

        /**
         * The suffix is lowercased first, so "MS" and "H" are accepted; only the short suffixes
         * match, and "min" or "hours" throws.
         */
        public static Scale fromString(String s)
        {
            s = s.toLowerCase();
            for (Scale scale : Scale.values()) {
                if (scale.suffix.equals(s)) {
                    return scale;
                }
            }

            throw new IllegalArgumentException("Invalid duration suffix '" + s + "'. Allowed suffixes are " + suffixesShort + " (" + suffixesLong + ").");
        }

        /**
         * The division is integer division, so the result truncates: 90 seconds to minutes is
         * 90*1000/60000 = 1.
         */
        public Long convertToScale(Long amount, Scale targetScale)
        {
            return ((amount * value) / targetScale.value);
        }
    }

    private Long amount;
    private Scale scale;

    public Duration(long amount, Scale scale)
    {
        this.amount = amount;
        this.scale = scale;
    }

    /**
     * For "2h", group 1 is "2" and group 2 is "h", giving amount 2 in HOURS, which asSeconds turns
     * into 7200.
     */
    public Duration(String duration)
    {
        Matcher matcher = DURATION_PATTERN.matcher(duration);
        Preconditions.checkArgument(
                matcher.matches(),
                "Invalid duration '%s'. Durations must end in a time unit suffix. Allowed suffixes are ms/s/m/h/d/w (milliseconds/seconds/minutes/hours/days/weeks).",
                duration);
        this.amount = Long.parseLong(matcher.group(1));
        this.scale = Scale.fromString(matcher.group(2));
    }

    public long asSeconds()
    {
        return scale.convertToScale(amount, Scale.SECONDS);
    }

    public long asMilliSeconds()
    {
        return scale.convertToScale(amount, Scale.MILLISECONDS);
    }

    public long asMicroSeconds()
    {
        // This is derived from the millisecond value, so it is always a multiple of 1000.
        return (asMilliSeconds() * 1000);
    }
}
