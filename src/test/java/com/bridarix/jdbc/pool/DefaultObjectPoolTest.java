/*
 * Tests DefaultObjectPool's active and idle counts and its permits against a factory that makes a
 * new plain object each time, validates everything, records each closed object in order and can be
 * made to fail activation. Each test first installs limits through configure. It then borrows,
 * returns, removes or evicts objects and checks three things: the closed list, getActiveObjects
 * and getIdleObjects, and whether another borrow still gets a permit.
 */
package com.bridarix.jdbc.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The pool's counts and permits when objects are rejected or closed while idle.
 */
class DefaultObjectPoolTest {

    /**
     * The key's one method returns null; the second test builds a key whose method returns this
     * one and adds a per-group limit.
     */
    private final ObjectKey key = () -> null;
    /**
     * The factory's closeObject appends here, so tests can assert both which objects were closed
     * and in what order.
     */
    private final List<Object> closed = new ArrayList<>();
    private final DefaultObjectPool<ObjectKey, Object, Object> pool = new DefaultObjectPool<>();
    /**
     * The factory's activateObject reads this flag, so setting it makes the next activation throw
     * IllegalStateException.
     */
    private boolean failActivation;

    /**
     * The factory keeps no state apart from closed and failActivation; passivation does nothing.
     */
    DefaultObjectPoolTest() {
        pool.setObjectFactory(new ObjectFactory<ObjectKey, Object, Object>() {
            public Object createObject(ObjectKey key, Object context) {
                return new Object();
            }

            public boolean validateObject(ObjectKey key, Object value, Object context) {
                return true;
            }

            public void activateObject(ObjectKey key, Object value, Object context) {
                if (failActivation) {
                    throw new IllegalStateException("activation");
                }
            }

            public void passivateObject(ObjectKey key, Object value, Object context) {
            }

            public void closeObject(ObjectKey key, Object value, Object context) {
                closed.add(value);
            }
        });
    }

    /**
     * The config is returned so a test can set further limits on it, as the per-group and idle
     * tests do.
     */
    private ObjectPoolConfig configure(long maxActive, long maxWait, long maxAge) {
        ObjectPoolConfig config = new ObjectPoolConfig();
        config.setMaxActive(maxActive);
        config.setMaxWait(maxWait);
        config.setMaxAge(maxAge);
        config.setIdleValidationInterval(0);
        pool.setObjectPoolConfig(config);
        return config;
    }

    @Test
    void expiredObjectsLeaveTheActiveCountWhenBorrowedOrReturned() throws Exception {
        // No wait, and a 50 ms maximum age that the 80 ms sleeps below both exceed.
        configure(0, 0, 50);
        Object first = pool.borrowObject(key, null);
        pool.returnObject(key, first, null);
        Thread.sleep(80);
        // the idle object has expired: it is closed and a new one is made
        Object second = pool.borrowObject(key, null);
        assertNotSame(first, second);
        assertEquals(List.of(first), closed);
        // Only the new object counts as active, since the expired one was closed rather than
        // handed out.
        assertEquals(1, pool.getActiveObjects());
        assertEquals(0, pool.getIdleObjects());

        // The second object was made about 80 ms ago, past the 50 ms age, when it comes back.
        Thread.sleep(80);
        // an expired object coming back is closed, not queued
        pool.returnObject(key, second, null);
        assertEquals(List.of(first, second), closed);
        assertEquals(0, pool.getActiveObjects());
        assertEquals(0, pool.getIdleObjects());
    }

    @Test
    void negativeMaxAgeAndMaxActiveMeanNoLimit() throws Exception {
        ObjectKey grouped = () -> key;
        // Both -1 limits must not stop the borrows, and with no age limit the idle object is never
        // closed.
        ObjectPoolConfig config = configure(-1, 50, -1);
        config.setMaxActivePerGroup(2);
        pool.setObjectPoolConfig(config);
        Object object = pool.borrowObject(grouped, null);
        pool.returnObject(grouped, object, null);
        // The same object comes back because nothing expired or was closed in between.
        assertSame(object, pool.borrowObject(grouped, null));
        assertEquals(List.of(), closed);
    }

    @Test
    void objectFailingActivationIsClosedAndGivesItsPermitBack() throws Exception {
        // One permit and a 50 ms wait: if the failed activation kept its permit, the last borrow
        // here would fail.
        configure(1, 50, 0);
        Object object = pool.borrowObject(key, null);
        pool.returnObject(key, object, null);
        // The returned object sits idle, so the next borrow takes it and activates it, which now
        // throws.
        failActivation = true;
        assertThrows(IllegalStateException.class, () -> pool.borrowObject(key, null));
        assertEquals(List.of(object), closed);
        assertEquals(0, pool.getActiveObjects());
        // a new object is made, and not activated
        assertNotSame(object, pool.borrowObject(key, null));
    }

    @Test
    void closingAnIdleObjectGivesNoExtraPermit() throws Exception {
        // One permit, and no idle objects allowed on the same config.
        configure(1, 50, 0).setMaxIdle(0);
        Object object = pool.borrowObject(key, null);
        pool.returnObject(key, object, null);
        // Removing the idle object closes it, as the closed list confirms below.
        pool.removeObject(key, object);
        Object evicted = pool.borrowObject(key, null);
        pool.returnObject(key, evicted, null);
        // Eviction closes the object just returned, giving the closed order object then evicted.
        pool.evictObjects();
        assertEquals(List.of(object, evicted), closed);

        // This borrow holds the only permit, so the next one must wait 50 ms and throw; it would
        // succeed if either close had handed back an extra permit.
        pool.borrowObject(key, null);
        assertThrows(ObjectPoolException.class, () -> pool.borrowObject(key, null));
    }
}
