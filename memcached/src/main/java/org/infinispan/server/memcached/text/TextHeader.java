/*
 * Fixes a request's details at construction and formats them only in toString, so the time taken
 * is measured when the log line is written.
 */
package org.infinispan.server.memcached.text;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What the access log tells of a text request: its command, key or keys, principal, size and the
 * time it has taken so far.
 */
public class TextHeader {
   private final int requestBytes;
   private final Instant requestStart;
   private final String principalName;
   private final byte[] key;
   private final List<byte[]> keys;
   private final String op;

   public TextHeader(int requestBytes, Instant requestStart, String principalName, byte[] key, List<byte[]> keys, String op) {
      this.requestBytes = requestBytes;
      this.requestStart = requestStart;
      this.principalName = principalName;
      this.key = key;
      this.keys = keys;
      this.op = op;
   }

   @Override
   public String toString() {
      // A single key is used before the list; with neither the key shows as "-", and several keys
      // are joined by commas, so keys a and b give a,b.
      String keyText = key != null ? new String(key, StandardCharsets.ISO_8859_1)
            : keys == null ? "-" : keys.stream().map(k -> new String(k, StandardCharsets.ISO_8859_1)).collect(Collectors.joining(","));
      // requestStart is not checked for null here, so it must be set before toString runs.
      return op + " key=" + keyText + " principal=" + principalName + " bytes=" + requestBytes
            + " took=" + Duration.between(requestStart, Instant.now()).toMillis() + "ms";
   }
}
