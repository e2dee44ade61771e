package com.bridarix.jdbc;

import java.sql.SQLFeatureNotSupportedException;

public class Utils {

    /**
     * Always throws: the calling JDBC method is not supported by this driver.
     */
    public static void notYetImplemented() throws SQLFeatureNotSupportedException {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        throw new SQLFeatureNotSupportedException(caller.getMethodName() + " is not supported", SQLState.FEATURE_NOT_YET_IMPLEMENTED.getState());
    }
}
