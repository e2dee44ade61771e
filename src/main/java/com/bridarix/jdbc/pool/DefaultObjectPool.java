/*
 * Keeps reusable objects per key. Idle objects wait in a concurrent queue for their key, while
 * stateMap records every object created and not yet closed, idle or borrowed, with its creation
 * time, last validation time and init info. A factory must be set before use: it creates,
 * activates, passivates, validates and closes the objects. borrowObject takes a permit from
 * objectLock, then reuses an idle object that passes the age and validity checks or creates a new
 * one; returnObject, removeObject and a rejected object's close give the permit back. The active
 * and idle counters follow these paths, a daemon timer runs evictObjects, and setObjectPoolConfig
 * rebuilds the lock and timer.
 */
package com.bridarix.jdbc.pool;

import com.bridarix.jdbc.logger.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Default {@link ObjectPool} implementation
 *
 * @param <K>
 *     An implementation of {@link ObjectKey} that will uniquely identify the type of objects being borrowed
 * @param <V>
 *     Objects instances of type <code>V</code> that will be borrowed and created
 * @param <I>
 *     An implementation of init info used by {@link ObjectFactory} when creating an object
 */
public class DefaultObjectPool<K extends ObjectKey, V, I> implements ObjectPool<K, V, I> {
    /**
     * Default name made from the eviction task class name and this pool's identity hash; it
     * appears in the closed-pool and eviction-failure messages.
     */
    private String name = EvictionTask.class.getSimpleName() + System.identityHashCode(this);
    private Logger logger;
    /**
     * Idle objects per key. getObjects creates a key's queue on demand, and the queue stays in the
     * map after it empties.
     */
    private ConcurrentHashMap<K, Queue<V>> objectMap = new ConcurrentHashMap<K, Queue<V>>();
    /**
     * State for every object the pool created and has not closed, idle or borrowed. closeObject
     * does nothing for an object missing here.
     */
    private ConcurrentHashMap<V, ObjectState> stateMap = new ConcurrentHashMap<V, ObjectState>();
    private AtomicLong activeObjects = new AtomicLong(0);
    private AtomicLong idleObjects = new AtomicLong(0);
    /**
     * Runs EvictionTask. It is null when the idle validation interval is 0 or less, and after
     * close.
     */
    private Timer evictionTimer;
    private ObjectFactory<K, V, I> objectFactory;
    private ObjectPoolConfig objectPoolConfig = ObjectPoolConfig.DEFAULT_OBJECT_POOL_CONFIG;
    private boolean closed;
    /**
     * Bounds concurrent borrows; init replaces it whenever the config is set.
     */
    private ObjectLock<K> objectLock;

    /**
     * Constructor
     */
    public DefaultObjectPool() {
        init();
    }

    protected void init() {
        int maxActive = (int) objectPoolConfig.getMaxActive();
        int maxActivePerGroup = (int) objectPoolConfig.getMaxActivePerGroup();
        // Both limits (cast from long to int) at 0 or less give the non-blocking GrowObjectLock.
        // Otherwise BlockObjectLock applies whichever limits are positive.
        if (maxActive <= 0 && maxActivePerGroup <= 0) {
            objectLock = new GrowObjectLock();
        } else {
            objectLock = new BlockObjectLock(maxActive, maxActivePerGroup);
        }
        // The idle validation interval serves as both the first delay and the period of eviction
        // runs.
        startEvictionTask(objectPoolConfig.getIdleValidationInterval());
    }

    protected void startEvictionTask(long delay) {
        // Cancels any earlier timer, so a config change or close leaves at most one eviction
        // schedule.
        if (evictionTimer != null) {
            evictionTimer.cancel();
            evictionTimer = null;
        }
        // A delay of 0 or less, such as the -1 that close passes, leaves eviction off.
        if (delay > 0) {
            // true makes the timer thread a daemon, so it does not keep the JVM alive.
            evictionTimer = new Timer(true);
            evictionTimer.schedule(new EvictionTask(), delay, delay);
        }
    }

    @Override
    public long getActiveObjects() {
        return activeObjects.get();
    }

    @Override
    public long getIdleObjects() {
        return idleObjects.get();
    }

    @Override
    public void addObject(K key, I info) throws Exception {
        checkOpen();
        // Adds an idle object without taking a permit or changing the active count.
        V object = createObject(key, info);
        Queue<V> objects = getObjects(key);
        if (objects.offer(object)) {
            idleObjects.incrementAndGet();
        } else {
            closeObject(key, object, true, true);
        }
    }

    @Override
    public V borrowObject(K key, I info) throws Exception {
        V object;
        checkOpen();
        Queue<V> objects = getObjects(key);
        long maxAge = objectPoolConfig.getMaxAge();
        boolean testOnBorrow = objectPoolConfig.isTestOnBorrow();
        while (true) {
            // A permit is taken on every pass. Each object rejected below releases it through
            // closeObject before the next pass acquires again.
            objectLock.acquire(key);
            object = objects.poll();
            // With no idle object, a new one is created and returned at once, skipping the age,
            // validation and activation steps. If creation throws, the permit is given back and
            // the exception propagates.
            if (object == null) {
                try {
                    object = createObject(key, info);
                    activeObjects.incrementAndGet();
                    return object;
                } catch (Exception e) {
                    objectLock.release(key);
                    throw e;
                }
            } else {
                activeObjects.incrementAndGet();
                idleObjects.decrementAndGet();
            }

            // If the object has expired, close the existing object and try
            // again.
            ObjectState state = stateMap.get(object);
            long currentTime = System.currentTimeMillis();
            // Age check: with maxAge 60000 and createTime 1000, the object is usable up to
            // currentTime 61000 and rejected at 61001, while maxAge 0 or less turns the check off.
            // testOnBorrow goes through validateObject, which asks the factory only when a
            // positive validation interval has elapsed.
            if (maxAge <= 0 || currentTime <= state.getCreateTime() + maxAge) {
                // If the object is invalid, close the existing object and try
                // again.
                if (!testOnBorrow || validateObject(key, object)) {
                    break;
                }
            }
            // Undoes the active count and closes the rejected object, releasing its permit, then
            // loops to take another.
            activeObjects.decrementAndGet();
            closeObject(key, object, false, true);
        }
        // Only reused objects are activated here. New objects returned earlier in this method. An
        // object that fails activation is closed and its permit released.
        try {
            objectFactory.activateObject(key, object, info);
        } catch (Exception e) {
            activeObjects.decrementAndGet();
            closeObject(key, object, false, true);
            throw e;
        }
        return object;
    }

    @Override
    public void returnObject(K key, V object, I info) throws Exception {
        checkOpen();
        // An object the pool has no state for gets a fresh state here, so its age counts from this
        // call.
        ObjectState state = addObjectState(object);
        // A null info keeps the info recorded earlier.
        if (info != null) {
            state.setInfo(info);
        }
        long maxAge = objectPoolConfig.getMaxAge();
        boolean testOnReturn = objectPoolConfig.isTestOnReturn();
        try {
            // If the object has expired or is invalid, close the expired object
            // otherwise return it to the object pool
            if ((maxAge > 0 && System.currentTimeMillis() > state.getCreateTime() + maxAge) ||
                    (testOnReturn && !validateObject(key, object))) {
                // Closed without releasing here, because the finally below releases the permit
                // exactly once.
                activeObjects.decrementAndGet();
                closeObject(key, object, false, false);
            } else {
                returnObject(key, object);
            }
        } finally {
            // Runs even when closing or passivation throws, so every return gives back one permit.
            objectLock.release(key);
        }
    }

    @Override
    public void removeObject(K key, V object) throws Exception {
        checkOpen();
        Queue<V> objects = getObjects(key);
        // A queued object is idle. A borrowed object is not in the queue but still has its state:
        // it leaves the active count and its permit is released.
        if (objects != null && objects.remove(object)) {
            closeObject(key, object, true, false);
        } else if (stateMap.containsKey(object)) {
            activeObjects.decrementAndGet();
            closeObject(key, object, false, true);
        }
    }

    protected void returnObject(K key, V object) throws Exception {
        ObjectState state = stateMap.get(object);
        // No state means the object was already closed or never tracked, so it is not queued.
        if (state == null) {
            return;
        }
        Queue<V> objects = getObjects(key);
        // Passivation happens before the object is visible in the queue. If it throws, the object
        // is neither queued nor closed and the counters stay unchanged.
        objectFactory.passivateObject(key, object, state.getInfo());
        if (objects.offer(object)) {
            idleObjects.incrementAndGet();
            activeObjects.decrementAndGet();
        } else {
            closeObject(key, object, true, true);
        }
    }

    @Override
    public void close() throws Exception {
        // A second close throws IllegalStateException.
        checkOpen();
        try {
            // Stops eviction first so no new eviction run starts while the queues are drained.
            startEvictionTask(-1);
            for (Map.Entry<K, Queue<V>> entry : objectMap.entrySet()) {
                K key = entry.getKey();
                Queue<V> queue = entry.getValue();
                V object;
                // Only queued idle objects are closed here. Borrowed ones keep their state, and
                // returning or removing them afterwards fails the open check.
                while ((object = queue.poll()) != null) {
                    closeObject(key, object, true, false);
                }
            }
        } finally {
            // The pool is marked closed even if a factory close threw.
            closed = true;
        }
    }

    protected final void checkOpen() {
        if (closed) {
            throw new IllegalStateException(String.format("Pool %s is not open", getName()));
        }
    }

    protected Queue<V> getObjects(K objectKey) {
        Queue<V> result = objectMap.get(objectKey);
        if (result == null) {
            result = new ConcurrentLinkedQueue<V>();
            // putIfAbsent settles a race between two first calls for one key: the losing caller
            // drops its new queue and uses the stored one.
            Queue<V> queue = objectMap.putIfAbsent(objectKey, result);
            if (queue != null) {
                result = objectMap.get(objectKey);
            }
        }
        return result;
    }

    protected V createObject(K key, I info) throws Exception {
        V object = objectFactory.createObject(key, info);
        // A new object gets its state, with creation time now and the given info, before it is
        // handed out or queued.
        addObjectState(object).setInfo(info);
        return object;
    }

    protected ObjectState addObjectState(V object) {
        ObjectState newState = new ObjectState();
        // An existing state is kept, so the original creation and validation times survive.
        ObjectState oldState = stateMap.putIfAbsent(object, newState);
        return oldState != null ? oldState : newState;
    }

    protected boolean validateObject(K key, V object) throws Exception {
        boolean result = true;
        long validationInterval = objectPoolConfig.getValidationInterval();
        // With an interval of 0 or less the factory is never asked, and every object counts as
        // valid. Otherwise, with an interval of 30000, an object validated at t=100000 is checked
        // again only after t=130000.
        if (validationInterval > 0) {
            ObjectState state = stateMap.get(object);
            if (state != null && System.currentTimeMillis() > state.getValidateTime() + validationInterval) {
                result = objectFactory.validateObject(key, object, state.getInfo());
                // The time is recorded after the factory call, whether the object passed or not.
                state.setValidateTime(System.currentTimeMillis());
            }
        }
        return result;
    }

    protected void closeObject(K key, V object, boolean decrementIdleObjects, boolean releaseLock) throws Exception {
        ObjectState state = stateMap.get(object);
        // For an object without state there is no factory call and no counter or permit change.
        if (state == null) {
            return;
        }
        closeObject(key, object, state.getInfo(), decrementIdleObjects, releaseLock);
    }

    private void closeObject(K key, V object, I info, boolean decrementIdleObjects, boolean releaseLock) throws Exception {
        // The finally keeps the bookkeeping in step even if the factory's close throws: the state
        // is removed, and the idle count and permit are adjusted as the flags say.
        try {
            objectFactory.closeObject(key, object, info);
        } finally {
            stateMap.remove(object);
            if (decrementIdleObjects) {
                idleObjects.decrementAndGet();
            }
            if (releaseLock) {
                objectLock.release(key);
            }
        }
    }

    @Override
    public ObjectFactory<K, V, I> getObjectFactory() {
        return objectFactory;
    }

    @Override
    public void setObjectFactory(ObjectFactory<K, V, I> objectFactory) {
        this.objectFactory = objectFactory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public ObjectPoolConfig getObjectPoolConfig() {
        return objectPoolConfig;
    }

    @Override
    public void setObjectPoolConfig(ObjectPoolConfig objectPoolConfig) {
        // null restores the defaults. init then rebuilds the lock and restarts eviction with the
        // new settings.
        this.objectPoolConfig = objectPoolConfig != null ? objectPoolConfig : ObjectPoolConfig.DEFAULT_OBJECT_POOL_CONFIG;
        init();
    }

    protected void evictObjects() throws Exception {
        long maxIdle = objectPoolConfig.getMaxIdle();
        long maxAge = objectPoolConfig.getMaxAge();
        boolean testWhileIdle = objectPoolConfig.isTestWhileIdle();

        // If there are too many idle objects in the pool then attempt to
        // release them
        while (idleObjects.get() > maxIdle) {
            // Takes one idle object from each key in turn and stops once the idle count is down to
            // maxIdle. Example: maxIdle 2 with queues A of 3 and B of 2 closes one from A, one
            // from B, then one more from A.
            for (Map.Entry<K, Queue<V>> entry : objectMap.entrySet()) {
                K key = entry.getKey();
                Queue<V> queue = entry.getValue();
                V object = queue.poll();
                if (object != null) {
                    closeObject(key, object, true, false);
                    if (idleObjects.get() <= maxIdle) {
                        break;
                    }
                }
            }
        }

        // Close expired objects in the pool
        if (maxAge > 0 || testWhileIdle) {
            // Re-offered objects go to the tail, so meeting a visited object again means that
            // queue has been gone through once. Each idle object is checked at most once per run.
            Collection<V> visited = new HashSet<V>();
            for (Map.Entry<K, Queue<V>> entry : objectMap.entrySet()) {
                K key = entry.getKey();
                Queue<V> queue = entry.getValue();
                V object;
                while ((object = queue.poll()) != null) {
                    if (!visited.add(object)) {
                        // Go to the next queue after having visited all
                        // objects already visited in this cycle
                        queue.offer(object);
                        break;
                    }
                    ObjectState state = stateMap.get(object);
                    // An object with no state is dropped from the queue without being closed or
                    // counted.
                    if (state != null) {
                        // Expiry is checked first. Only objects within maxAge are validated, and
                        // those that pass go back to the tail.
                        if (maxAge > 0 && System.currentTimeMillis() > state.getCreateTime() + maxAge) {
                            closeObject(key, object, state.getInfo(), true, false);
                        } else if (testWhileIdle) {
                            if (!validateObject(key, object)) {
                                closeObject(key, object, state.getInfo(), true, false);
                            } else {
                                queue.offer(object);
                            }
                        } else {
                            queue.offer(object);
                        }
                    }
                }
            }
        }
    }

    class ObjectState {
        private long createTime = System.currentTimeMillis();
        /**
         * Starts at 0, so once validation is enabled the first validateObject check asks the
         * factory.
         */
        private long validateTime;
        private I info;

        public long getCreateTime() {
            return createTime;
        }

        public long getValidateTime() {
            return validateTime;
        }

        public void setValidateTime(long validateTime) {
            this.validateTime = validateTime;
        }

        public I getInfo() {
            return info;
        }

        public void setInfo(I info) {
            this.info = info;
        }
    }

    class EvictionTask extends TimerTask {
        @Override
        public void run() {
            // Catches every exception so a failed run is only logged, or dropped when there is no
            // logger. An exception escaping a TimerTask would end the Timer thread and stop all
            // later runs.
            try {
                evictObjects();
            } catch (Exception e) {
                Logger logger = getLogger();
                if (logger != null) {
                    logger.warn(String.format("Eviction from %s pool failure", getName()), e);
                }
            }
        }
    }

    /**
     * acquire is called once per borrow attempt. release is called once for each permit taken,
     * from return, remove or a rejected object's close.
     */
    interface ObjectLock<K> {
        void acquire(K objectKey) throws Exception;

        void release(K objectKey) throws Exception;
    }

    /**
     * Chosen when neither limit is set, so borrowing never waits.
     */
    class GrowObjectLock implements ObjectLock<K> {
        @Override
        public void acquire(K objectKey) throws Exception {
        }

        @Override
        public void release(K objectKey) throws Exception {
        }
    }

    class BlockObjectLock implements ObjectLock<K> {
        private final int maxActivePerGroup;
        private final Semaphore activeObjects;
        private final ConcurrentHashMap<ObjectKey, Semaphore> activeObjectsPerGroupMap = new ConcurrentHashMap<ObjectKey, Semaphore>();

        public BlockObjectLock(int maxActive, int maxActivePerGroup) {
            // A maxActive of 0 or less means there is no global limit. A per-group limit applies
            // only when maxActivePerGroup is greater than 0.
            activeObjects = maxActive > 0 ? new Semaphore(maxActive) : null;
            this.maxActivePerGroup = maxActivePerGroup;
        }

        @Override
        public void acquire(K objectKey) {
            // Retries after an interrupt, so waiting continues and the interrupt status, cleared
            // by the semaphore, is lost. A timeout leaves through ObjectPoolException instead.
            boolean acquired = false;
            Semaphore activeObjects = getActiveObjects();
            Semaphore activeObjectsPerGroup = getActiveObjectsPerGroup(objectKey.getGroupKey());
            while (!acquired) {
                try {
                    acquire(activeObjects, activeObjectsPerGroup);
                    acquired = true;
                } catch (InterruptedException ignore) {
                }
            }
        }

        protected void acquire(Semaphore activeObjects, Semaphore activeObjectsPerGroup)
                throws InterruptedException {
            // maxWait 0 waits without limit. Any other value is a timeout in milliseconds with a
            // floor of 1, so -5 waits 1 ms.
            long maxWait = objectPoolConfig.getMaxWait();
            boolean maxActivePerGroupAcquired = false;
            // The group permit is taken before the global one.
            if (activeObjectsPerGroup != null) {
                if (maxWait == 0) {
                    activeObjectsPerGroup.acquire();
                    maxActivePerGroupAcquired = true;
                } else if (!(maxActivePerGroupAcquired = activeObjectsPerGroup.tryAcquire(
                        Math.max(1, maxWait), TimeUnit.MILLISECONDS))) {
                    throw new ObjectPoolException("Timeout while waiting for an object to be returned to the pool");
                }
            }
            if (activeObjects != null) {
                try {
                    if (maxWait == 0) {
                        activeObjects.acquire();
                    } else if (!activeObjects.tryAcquire(
                            Math.max(1, maxWait), TimeUnit.MILLISECONDS)) {
                        throw new ObjectPoolException("Timeout while waiting for a object to be returned to the pool");
                    }
                } catch (Exception e) {
                    // When the global permit cannot be had, the group permit taken above is
                    // returned so it is not left held.
                    if (maxActivePerGroupAcquired) {
                        activeObjectsPerGroup.release();
                    }
                    throw e;
                }
            }
        }

        @Override
        public void release(K objectKey) {
            // Looks up the same group semaphore that acquire used for this key's group.
            release(getActiveObjects(), getActiveObjectsPerGroup(objectKey.getGroupKey()));
        }

        protected void release(Semaphore activeObjects, Semaphore activeObjectsPerGroup) {
            if (activeObjectsPerGroup != null) {
                activeObjectsPerGroup.release();
            }
            if (activeObjects != null) {
                activeObjects.release();
            }
        }

        private Semaphore getActiveObjects() {
            return activeObjects;
        }

        private Semaphore getActiveObjectsPerGroup(ObjectKey groupKey) {
            Semaphore result = null;
            // Creates one semaphore per group, with maxActivePerGroup permits, on first use, and
            // putIfAbsent makes concurrent callers share the stored one. A null group key or a
            // limit of 0 or less means no group limit.
            if (groupKey != null && maxActivePerGroup > 0) {
                result = new Semaphore(maxActivePerGroup);
                Semaphore semaphore = activeObjectsPerGroupMap.putIfAbsent(groupKey, result);
                if (semaphore != null) {
                    result = activeObjectsPerGroupMap.get(groupKey);
                }
            }
            return result;
        }
    }
}
