package com.bridarix.jdbc.pool;

import com.bridarix.jdbc.logger.Logger;

/**
 * Represents a generic object pool.
 */
public interface ObjectPool<K extends ObjectKey, V, I> {

    /**
     * Returns the number of active objects.
     */
    long getActiveObjects();

    /**
     * Returns the number of idle objects.
     */
    long getIdleObjects();

    /**
     * Adds an object to the pool.
     */
    void addObject(K key, I context)
        throws Exception;

    /**
     * Borrows an object from the pool.
     */
    V borrowObject(K key, I context)
        throws Exception;

    /**
     * Returns the given object to the pool.
     */
    void returnObject(K key, V value, I context)
        throws Exception;

    /**
     * Removes the given object from the pool.
     */
    void removeObject(K key, V value)
        throws Exception;

    /**
     * Closes the pool.
     */
    void close()
        throws Exception;

    /**
     * Returns the name of the pool.
     */
    String getName();

    /**
     * Sets the name of the pool.
     */
    void setName(String name);

    /**
     * Returns the logger associated with the pool.
     */
    Logger getLogger();

    /**
     * Sets the logger associated with the pool.
     */
    void setLogger(Logger logger);

    /**
     * Returns the object factory used by the pool.
     */
    ObjectFactory<K, V, I> getObjectFactory();

    /**
     * Sets the object factory used by the pool.
     */
    void setObjectFactory(ObjectFactory<K, V, I> objectFactory);

    /**
     * Returns the pool configuration object.
     */
    ObjectPoolConfig getObjectPoolConfig();

    /**
     * Specifies the pool configuration object.
     */
    void setObjectPoolConfig(ObjectPoolConfig objectPoolConfig);
}
