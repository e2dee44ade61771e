package com.bridarix.jdbc.pool;

/**
 * Identifies pooled objects that may stand in for one another; keys are compared with equals.
 */
public interface ObjectKey {

    /**
     * The group whose objects share the per-group limit, or null for none.
     */
    ObjectKey getGroupKey();
}
