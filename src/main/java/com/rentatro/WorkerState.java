package com.rentatro;

/**
 * lifecycle of a worker, from Idle through Stopping.
 */
public enum WorkerState
{
    /**
     * Indicates that the worker is waiting to be executed.
     */
    Idle,

    /**
     * Indicates that the worker is getting ready of execution.
     */
    Starting,

    /**
     * Indicates that the worker is being executed.
     */
    Running,

    /**
     * Indicates that the worker is stopped or is stopping.
     */
    Stopping
}//WorkerState
