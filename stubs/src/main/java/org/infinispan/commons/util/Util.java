/*
 * Stand-in: replaces the utility class of a commons library that can't be had here. It holds only
 * the member that the protocol decoders use.
 */
package org.infinispan.commons.util;

public final class Util {

   public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

   private Util() {
   }
}
