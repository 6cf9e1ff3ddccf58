/*
 * Checks that each static updater on B2 compare-and-sets only its own mutex field on a fresh state
 * object.
 */
package org.infinispan.server.router.profiling.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BenchmarkStateTest {

   @Test
   void updatersSwapTheMutexFields() {
      RouterPerfTest_BenchmarkState_jmhType state = new RouterPerfTest_BenchmarkState_jmhType();
      assertTrue(RouterPerfTest_BenchmarkState_jmhType_B2.setupTrialMutexUpdater.compareAndSet(state, 0, 1));
      // The field already holds 1, so expecting 0 fails and leaves it as it is.
      assertFalse(RouterPerfTest_BenchmarkState_jmhType_B2.setupTrialMutexUpdater.compareAndSet(state, 0, 1));
      assertTrue(RouterPerfTest_BenchmarkState_jmhType_B2.tearInvocationMutexUpdater.compareAndSet(state, 0, 2));
      assertEquals(1, state.setupTrialMutex);
      assertEquals(2, state.tearInvocationMutex);
      // No updater touched this field, so it keeps its initial 0.
      assertEquals(0, state.setupIterationMutex);
   }
}
