package org.infinispan.server.memcached.binary;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

/**
 * The header of the binary request being served, reused from one request to the next: what its
 * response needs (opcode, opaque, CAS) and what the access log tells of it.
 */
public class BinaryHeader {
   private Instant requestStart;
   private int requestBytes;
   private String principalName;
   private byte[] key;
   BinaryCommand op;
   int opaque;
   long cas;

   public BinaryHeader replace(Instant requestStart, int requestBytes, String principalName, byte[] key, BinaryCommand op, int opaque, long cas) {
      this.requestStart = requestStart;
      this.requestBytes = requestBytes;
      this.principalName = principalName;
      this.key = key;
      this.op = op;
      this.opaque = opaque;
      this.cas = cas;
      return this;
   }

   @Override
   public String toString() {
      return op + " key=" + (key == null ? "-" : new String(key, StandardCharsets.ISO_8859_1)) + " opaque=" + opaque + " cas=" + cas
            + " principal=" + principalName + " bytes=" + requestBytes
            + " took=" + (requestStart == null ? "-" : Duration.between(requestStart, Instant.now()).toMillis() + "ms");
   }
}
