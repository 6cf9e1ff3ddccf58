/*
 * Declares no members; all its state is inherited through
 * RouterPerfTest_BenchmarkState_jmhType_B3.
 */
package org.infinispan.server.router.profiling.generated;

public class RouterPerfTest_BenchmarkState_jmhType extends RouterPerfTest_BenchmarkState_jmhType_B3 {

}
