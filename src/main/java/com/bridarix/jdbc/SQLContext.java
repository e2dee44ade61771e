package com.bridarix.jdbc;

import java.util.TimeZone;

/**
 * The session context of a connection that values need to convert themselves: the session time
 * zone.
 */
public class SQLContext {
    private TimeZone timeZone = TimeZone.getDefault();
    private String timeZoneId = timeZone.getID();

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
