/*
 * Ordered states a task passes through: PENDING, then RUNNING, then FINISHED.
 */
package com.payu.socketverification.core.base;

/**
 * Life of a BaseAsyncTask, which runs once.
 */
public enum TaskStatus {
    PENDING,
    RUNNING,
    FINISHED
}
