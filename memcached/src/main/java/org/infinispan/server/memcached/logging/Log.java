package org.infinispan.server.memcached.logging;

import io.netty.channel.Channel;

import org.infinispan.commons.CacheConfigurationException;
import org.jboss.logging.BasicLogger;

/**
 * The Memcached server's log and error messages. {@link Log_$logger} implements it, and
 * {@code Logger.getMessageLogger(Log.class, category)} finds that class by its name.
 */
public interface Log extends BasicLogger {

   void exceptionReported(Throwable t);

   CacheConfigurationException invalidExpiration(String cacheName);

   void requestTooLarge(Channel ch, int maxContentLength, int requestBytes);
}
