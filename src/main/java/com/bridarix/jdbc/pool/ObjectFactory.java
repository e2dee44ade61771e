package com.bridarix.jdbc.pool;

/**
 * Provides methods for creating and manipulating pool objects.
 */
public interface ObjectFactory<K extends ObjectKey, V, I> {

    /**
     * Creates a new instance of an object.
     */
    V createObject(K key, I context)
        throws Exception;

    /**
     * Validates an object borrowed from or returned to the pool.
     */
    boolean validateObject(K key, V value, I context)
        throws Exception;

    /**
     * Prepares an object to be borrowed from the pool.
     */
    void activateObject(K key, V value, I context)
        throws Exception;

    /**
     * Prepares an object to be returned to the pool.
     */
    void passivateObject(K key, V value, I context)
        throws Exception;

    /**
     * Closes the object.
     */
    void closeObject(K key, V value, I context)
        throws Exception;
}
