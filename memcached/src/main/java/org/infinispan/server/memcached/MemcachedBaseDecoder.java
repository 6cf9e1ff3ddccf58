package org.infinispan.server.memcached;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.util.List;

import javax.security.auth.Subject;

import org.infinispan.server.memcached.logging.Log;
import org.jboss.logging.Logger;

/**
 * What the text and the binary decoder share: the server's settings, the bookkeeping that their
 * state machines keep for each request, and what goes around each command.
 */
public abstract class MemcachedBaseDecoder extends ByteToMessageDecoder {
   public static final Subject ANONYMOUS = new Subject();
   protected static final Log log = Logger.getMessageLogger(Log.class, MemcachedServer.class.getPackageName());
   private static final Logger accessLog = Logger.getLogger(MemcachedServer.class.getPackageName() + ".access");

   protected final MemcachedServer server;
   protected final boolean accessLogging;
   protected final int maxContentLength;
   protected final String principalName;
   protected Instant requestStart;
   /** The reader index where the current request, or the part of it read since the last read event, starts. */
   protected int posBefore;
   protected boolean closing;
   protected Channel channel;

   protected MemcachedBaseDecoder(MemcachedServer server, Subject subject) {
      this.server = server;
      this.accessLogging = server.isAccessLogging();
      this.maxContentLength = server.getMaxContentLength();
      this.principalName = subject.getPrincipals().stream().map(Principal::getName).findFirst().orElse(null);
   }

   @Override
   public void handlerAdded(ChannelHandlerContext ctx) {
      channel = ctx.channel();
   }

   @Override
   protected void callDecode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      // A request begun in an earlier read goes on from here; what it read then is in requestBytes
      posBefore = in.readerIndex();
      super.callDecode(ctx, in, out);
   }

   /** How many more bytes the current request may take before it passes maxContentLength. */
   protected int bytesAvailable(ByteBuf buf, int requestBytes) {
      return maxContentLength - requestBytes - (buf.readerIndex() - posBefore);
   }

   protected void assertCacheIsReady() {
      if (!server.isRunning()) {
         throw new IllegalStateException("The server is not running");
      }
   }

   /** Logs a request's access line, when the access log is on, and hands on its reply. */
   protected ByteBuf respond(Object header, ByteBuf reply) {
      if (accessLogging && header != null) {
         accessLog.info(header);
      }
      return reply;
   }

   /** Writes last, then closes the connection once all written before it has gone out. */
   protected void closeAfterWrites(ByteBuf last) {
      closing = true;
      channel.writeAndFlush(last).addListener(ChannelFutureListener.CLOSE);
   }

   protected static String key(byte[] key) {
      return new String(key, StandardCharsets.ISO_8859_1);
   }
}
