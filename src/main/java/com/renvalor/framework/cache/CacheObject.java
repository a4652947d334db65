/*
 * Wraps a cached value with the millisecond time it was created, which the Cache sweeper compares
 * against its ttl to decide removal.
 */
package com.renvalor.framework.cache;

public class CacheObject<E> {

    /**
     * Set at construction; changing it through setLaunchTime shifts when the sweeper removes the
     * entry.
     */
    private long launchTime = System.currentTimeMillis();

    private E actualObject;

    public CacheObject(E actualObject) {
        this.actualObject = actualObject;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public E getActualObject() {
        return actualObject;
    }

    public void setActualObject(E actualObject) {
        this.actualObject = actualObject;
    }
}
