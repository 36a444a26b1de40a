/*
 * Stores a double as its raw IEEE-754 bits in an AtomicLong, so a gauge polled on another thread
 * reads each value set by a job whole, without locking.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 可原子更新的double值，作为gauge指标的数值
 */
public class AtomicDouble extends Number {
    private static final long serialVersionUID = 1L;

    /**
     * doubleToLongBits(0) is the bit pattern of 0.0, so a value that was never set reads as 0.0.
     */
    private final AtomicLong bits = new AtomicLong(Double.doubleToLongBits(0));

    public void set(double value) {
        bits.set(Double.doubleToLongBits(value));
    }

    @Override
    public double doubleValue() {
        return Double.longBitsToDouble(bits.get());
    }

    @Override
    public int intValue() {
        // The narrowing casts truncate toward zero: 2.9 gives 2, -2.9 gives -2 and NaN gives 0.
        return (int) doubleValue();
    }

    @Override
    public long longValue() {
        return (long) doubleValue();
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }
}
