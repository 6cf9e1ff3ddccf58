/*
 * Maps the Memcached server's log and error messages onto JBoss Logging. Each message text lives
 * in a constant returned by a protected $str method, so a subclass can replace it. Each public
 * method either logs that text through the wrapped logger or builds an exception from it for the
 * caller to throw.
 */
package org.infinispan.server.memcached.logging;

import io.netty.channel.Channel;

import java.io.Serializable;
import java.util.Arrays;

import org.infinispan.commons.CacheConfigurationException;
import org.jboss.logging.BasicLogger;
import org.jboss.logging.DelegatingBasicLogger;
import org.jboss.logging.Logger;

/**
 * {@link Log} implementation that delegates to a JBoss {@link Logger}.
 */
public class Log_$logger extends DelegatingBasicLogger implements Serializable, Log, BasicLogger {

    private static final long serialVersionUID = 1L;

    /**
     * Passed as the caller class name, so the logging backend skips this class's frames when it
     * reports the call site.
     */
    private static final String FQCN = Log_$logger.class.getName();

    public Log_$logger(Logger log) {
        super(log);
    }

    private static final String exceptionReported = "ISPN005003: Exception reported";

    protected String exceptionReported$str() {
        return exceptionReported;
    }

    @Override
    public final void exceptionReported(Throwable t) {
        // Logged at ERROR with the throwable attached and no format arguments.
        super.log.logf(FQCN, Logger.Level.ERROR, t, exceptionReported$str(), new Object[0]);
    }

    private static final String invalidExpiration = "ISPN011001: Cache '%s' has expiration enabled which violates the Memcached protocol";

    protected String invalidExpiration$str() {
        return invalidExpiration;
    }

    @Override
    public final CacheConfigurationException invalidExpiration(String cacheName) {
        // The cache name fills the message's single %s placeholder.
        CacheConfigurationException result = new CacheConfigurationException(String.format(invalidExpiration$str(), cacheName));
        // Drop this factory method's frame from the stack trace
        StackTraceElement[] st = result.getStackTrace();
        result.setStackTrace(Arrays.copyOfRange(st, 1, st.length));
        return result;
    }

    private static final String requestTooLarge = "Request from %s is larger than the largest request of %d bytes: %d bytes read, closing the connection";

    protected String requestTooLarge$str() {
        return requestTooLarge;
    }

    @Override
    public final void requestTooLarge(Channel ch, int maxContentLength, int requestBytes) {
        // The channel, the limit and the bytes read fill the message's three placeholders.
        super.log.logf(FQCN, Logger.Level.WARN, null, requestTooLarge$str(), ch, maxContentLength, requestBytes);
    }

}
