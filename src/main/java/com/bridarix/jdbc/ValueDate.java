/*
 * SQL date sent as the DATE wire type. As text it is formatted yyyy-MM-dd in the session time
 * zone; as a timestamp it keeps the same millisecond instant.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class ValueDate extends Value {
    private final Date value;

    public ValueDate(Date value) {
        this.value = value;
    }

    @Override
    int getType() {
        return EncodedDataStream.DATE;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeDate(value);
    }

    @Override
    Object getObject() {
        return value;
    }

    @Override
    String getString(SQLContext context) {
        return getDateFormatter(context.getTimeZone()).format(value);
    }

    @Override
    Date getDate() {
        return value;
    }

    @Override
    Timestamp getTimestamp() {
        return new Timestamp(value.getTime());
    }

    @Override
    BigDecimal getBigDecimal() {
        // Nanos are zero, so only whole seconds count: millis 86400500 gives 86400.000000000.
        return getBigDecimalFromDateType(value.getTime(), 0);
    }
}
