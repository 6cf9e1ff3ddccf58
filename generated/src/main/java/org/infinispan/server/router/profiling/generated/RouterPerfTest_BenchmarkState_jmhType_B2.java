/*
 * Gives each instance six volatile int flags, each paired with a static AtomicIntegerFieldUpdater,
 * so threads sharing an instance can atomically compare-and-set any flag without a separate atomic
 * object per field.
 */
package org.infinispan.server.router.profiling.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class RouterPerfTest_BenchmarkState_jmhType_B2 extends RouterPerfTest_BenchmarkState_jmhType_B1 {
    /**
     * Must stay a volatile int, because AtomicIntegerFieldUpdater.newUpdater rejects other types
     * and non-volatile fields.
     */
    public volatile int setupTrialMutex;
    /**
     * The string must match the field name exactly, or newUpdater throws and class initialization
     * fails.
     */
    public final static AtomicIntegerFieldUpdater<RouterPerfTest_BenchmarkState_jmhType_B2> setupTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RouterPerfTest_BenchmarkState_jmhType_B2.class, "setupTrialMutex");

    public volatile int tearTrialMutex;
    /**
     * Each updater operates only on the field named when it was created.
     */
    public final static AtomicIntegerFieldUpdater<RouterPerfTest_BenchmarkState_jmhType_B2> tearTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RouterPerfTest_BenchmarkState_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public final static AtomicIntegerFieldUpdater<RouterPerfTest_BenchmarkState_jmhType_B2> setupIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RouterPerfTest_BenchmarkState_jmhType_B2.class, "setupIterationMutex");

    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<RouterPerfTest_BenchmarkState_jmhType_B2> tearIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RouterPerfTest_BenchmarkState_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public final static AtomicIntegerFieldUpdater<RouterPerfTest_BenchmarkState_jmhType_B2> setupInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RouterPerfTest_BenchmarkState_jmhType_B2.class, "setupInvocationMutex");

    public volatile int tearInvocationMutex;
    /**
     * Static, so all instances share one updater while each instance keeps its own flag value.
     */
    public final static AtomicIntegerFieldUpdater<RouterPerfTest_BenchmarkState_jmhType_B2> tearInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RouterPerfTest_BenchmarkState_jmhType_B2.class, "tearInvocationMutex");

}
