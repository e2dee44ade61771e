/*
 * Holds the limits and validation switches for an object pool as a mutable bean, with each field
 * starting from a matching public default constant. Callers read and write values through plain
 * getters and setters that store whatever they are given, with no range checks and no rules
 * between fields, such as minIdle staying at or below maxIdle. Two configurations are equal when
 * all twelve fields match, and hashCode and toString cover the same twelve fields. Instances can
 * therefore serve as map keys or be logged, as long as they are not changed while in use.
 */
package com.bridarix.jdbc.pool;

/**
 * The object pool configuration.
 */
@SuppressWarnings("WeakerAccess")
public class ObjectPoolConfig {
    // Default configuration

    /**
     * The default pool configuration.
     */
    public static final ObjectPoolConfig DEFAULT_OBJECT_POOL_CONFIG = new ObjectPoolConfig();

    /**
     * Default maximum number of active objects per pool.
     */
    public static final long DEFAULT_MAXACTIVE = 100L;

    /**
     * Default number of maximum active objects per pool group.
     */
    public static final long DEFAULT_MAXACTIVEPERCONNECTION = 0L;

    /**
     * Default maximum number of idle objects per pool.
     */
    public static final long DEFAULT_MAXIDLE = 10L;

    /**
     * Default minimum number of idle objects per pool.
     */
    public static final long DEFAULT_MINIDLE = 0L;

    /**
     * Default maximum wait.
     */
    public static final long DEFAULT_MAXWAIT = 0L;

    /**
     * Default object maximum age.
     */
    public static final long DEFAULT_MAXAGE = 0L;

    /**
     * Default for testOnReturn property.
     */
    public static final boolean DEFAULT_TESTONRETURN = false;

    /**
     * Default for testOnBorrow property.
     */
    public static final boolean DEFAULT_TESTONBORROW = false;

    /**
     * Default for testWhileIdle property.
     */
    public static final boolean DEFAULT_TESTWHILEIDLE = false;

    /**
     * Default validation interval.
     */
    public static final int DEFAULT_VALIDATIONINTERVAL = 30000;

    /**
     * Default idle validation interval.
     */
    public static final int DEFAULT_IDLEVALIDATIONINTERVAL = 5000;

    /**
     * initialSize has no default constant, so a new config starts it at the Java default of zero.
     */
    private long initialSize;
    /**
     * The default constants are compile-time constants, so DEFAULT_OBJECT_POOL_CONFIG still picks
     * up these values even though it is created before them in source order.
     */
    private long maxActive = DEFAULT_MAXACTIVE;
    /**
     * This field is seeded from DEFAULT_MAXACTIVEPERCONNECTION, so a new config starts with a
     * per-group limit of zero.
     */
    private long maxActivePerGroup = DEFAULT_MAXACTIVEPERCONNECTION;
    private long maxIdle = DEFAULT_MAXIDLE;
    private long minIdle = DEFAULT_MINIDLE;
    private long maxWait = DEFAULT_MAXWAIT;
    private long maxAge = DEFAULT_MAXAGE;
    private boolean testOnReturn = DEFAULT_TESTONRETURN;
    private boolean testOnBorrow = DEFAULT_TESTONBORROW;
    private boolean testWhileIdle = DEFAULT_TESTWHILEIDLE;
    /**
     * The two interval defaults are int constants widened to long here, while the other numeric
     * fields take their defaults from long constants.
     */
    private long validationInterval = DEFAULT_VALIDATIONINTERVAL;
    private long idleValidationInterval = DEFAULT_IDLEVALIDATIONINTERVAL;

    public long getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(long initialSize) {
        this.initialSize = initialSize;
    }

    public long getMaxActive() {
        return maxActive;
    }

    /**
     * Like every setter here, this stores the value as given, so zero or negative limits are
     * accepted unchanged.
     */
    public void setMaxActive(long maxActive) {
        this.maxActive = maxActive;
    }

    public long getMaxActivePerGroup() {
        return maxActivePerGroup;
    }

    public void setMaxActivePerGroup(long maxActivePerGroup) {
        this.maxActivePerGroup = maxActivePerGroup;
    }

    public long getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(long maxIdle) {
        this.maxIdle = maxIdle;
    }

    public long getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(long minIdle) {
        this.minIdle = minIdle;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public long getValidationInterval() {
        return validationInterval;
    }

    public void setValidationInterval(long validationInterval) {
        this.validationInterval = validationInterval;
    }

    public long getIdleValidationInterval() {
        return idleValidationInterval;
    }

    public void setIdleValidationInterval(long idleValidationInterval) {
        this.idleValidationInterval = idleValidationInterval;
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ObjectPoolConfig, even when every value matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectPoolConfig that = (ObjectPoolConfig) o;

        // Fields are compared one by one with primitive inequality, and the first mismatch returns
        // false. The order differs from declaration order, but all twelve fields that hashCode
        // uses are checked, so equal objects always hash equally.
        if (idleValidationInterval != that.idleValidationInterval) {
            return false;
        }
        if (initialSize != that.initialSize) {
            return false;
        }
        if (maxActive != that.maxActive) {
            return false;
        }
        if (maxActivePerGroup != that.maxActivePerGroup) {
            return false;
        }
        if (maxAge != that.maxAge) {
            return false;
        }
        if (maxIdle != that.maxIdle) {
            return false;
        }
        if (maxWait != that.maxWait) {
            return false;
        }
        if (minIdle != that.minIdle) {
            return false;
        }
        if (testOnBorrow != that.testOnBorrow) {
            return false;
        }
        if (testOnReturn != that.testOnReturn) {
            return false;
        }
        if (testWhileIdle != that.testWhileIdle) {
            return false;
        }
        if (validationInterval != that.validationInterval) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high 32 bits into its low 32 bits, and the
        // results are chained with multiplier 31. For the defaults, initialSize 0 gives 0, then
        // maxActive 100 gives 31*0+100=100, maxActivePerGroup 0 gives 3100, and maxIdle 10 gives
        // 96110.
        int result = (int) (initialSize ^ (initialSize >>> 32));
        result = 31 * result + (int) (maxActive ^ (maxActive >>> 32));
        result = 31 * result + (int) (maxActivePerGroup ^ (maxActivePerGroup >>> 32));
        result = 31 * result + (int) (maxIdle ^ (maxIdle >>> 32));
        result = 31 * result + (int) (minIdle ^ (minIdle >>> 32));
        result = 31 * result + (int) (maxWait ^ (maxWait >>> 32));
        result = 31 * result + (int) (maxAge ^ (maxAge >>> 32));
        // Each boolean adds 1 when true and 0 when false before the next multiplication by 31.
        result = 31 * result + (testOnReturn ? 1 : 0);
        result = 31 * result + (testOnBorrow ? 1 : 0);
        result = 31 * result + (testWhileIdle ? 1 : 0);
        // The long interval fields are folded the same way as the size fields above, so values
        // past the int range still affect the hash.
        result = 31 * result + (int) (validationInterval ^ (validationInterval >>> 32));
        result = 31 * result + (int) (idleValidationInterval ^ (idleValidationInterval >>> 32));

        return result;
    }

    @Override
    public String toString() {
        // Fields are listed in declaration order, which differs from the order equals checks them,
        // so reading this output does not show which field broke an equality.
        return "ObjectPoolConfig{" +
            "initialSize=" + initialSize +
            ", maxActive=" + maxActive +
            ", maxActivePerGroup=" + maxActivePerGroup +
            ", maxIdle=" + maxIdle +
            ", minIdle=" + minIdle +
            ", maxWait=" + maxWait +
            ", maxAge=" + maxAge +
            ", testOnReturn=" + testOnReturn +
            ", testOnBorrow=" + testOnBorrow +
            ", testWhileIdle=" + testWhileIdle +
            ", validationInterval=" + validationInterval +
            ", idleValidationInterval=" + idleValidationInterval +
            '}';
    }
}
