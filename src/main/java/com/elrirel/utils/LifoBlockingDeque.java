/*
 * Turns LinkedBlockingDeque into a stack: add, offer and put all insert at the head, and because
 * take and poll remove from the head, the newest element comes out first.
 */
package com.elrirel.utils;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * blocking queue with first in last out
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {
    private static final long serialVersionUID = -4854985351588039351L;

    @Override
    public boolean add(E e) {
        // Returns false when a bounded deque is full, where the inherited add throws.
        return super.offerFirst(e);
    }

    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    @Override
    public void put(E e) throws InterruptedException {
        super.putFirst(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return super.offerFirst(e, timeout, unit);
    }
}
