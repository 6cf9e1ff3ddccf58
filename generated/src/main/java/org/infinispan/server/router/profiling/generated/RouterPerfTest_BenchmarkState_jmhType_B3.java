/*
 * Adds no members to what it inherits from RouterPerfTest_BenchmarkState_jmhType_B2.
 */
package org.infinispan.server.router.profiling.generated;

public class RouterPerfTest_BenchmarkState_jmhType_B3 extends RouterPerfTest_BenchmarkState_jmhType_B2 {

}
