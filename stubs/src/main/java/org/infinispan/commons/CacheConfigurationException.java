/*
 * Stand-in: replaces the configuration exception of a commons library that can't be had here. It
 * holds only the constructor that Log_$logger uses.
 */
package org.infinispan.commons;

public class CacheConfigurationException extends RuntimeException {

   public CacheConfigurationException(String message) {
      super(message);
   }
}
