package org.infinispan.server.memcached;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.infinispan.server.memcached.binary.BinaryOpDecoderImpl;
import org.infinispan.server.memcached.text.TextOpDecoderImpl;

/**
 * A cache server that speaks the memcached text, meta and binary protocols on one TCP port. A new
 * connection gets a BinaryOpDecoderImpl when its first byte is 0x80, the binary request magic, and a
 * TextOpDecoderImpl otherwise; whatever a decoder hands on is written back to the client. The
 * entries live in a map held here, and both decoders change them only through the methods below.
 */
public class MemcachedServer {
   public static final String VERSION = "1.0.0";
   /** An expiry up to 30 days is seconds from now; above that it is a Unix time. */
   private static final int MAX_RELATIVE_EXPIRY = 60 * 60 * 24 * 30;

   public enum Mode { SET, ADD, REPLACE, APPEND, PREPEND }

   public enum Status { OK, NOT_STORED, EXISTS, NOT_FOUND, NON_NUMERIC }

   /** A stored value with its client flags, CAS unique and expiry (epoch milliseconds, 0 for none). */
   public record Entry(byte[] value, int flags, long cas, long expires) {
      boolean expired(long now) {
         return expires != 0 && expires <= now;
      }

      /** Seconds left to live, -1 for none. */
      public long ttl() {
         return expires == 0 ? -1 : Math.max(0, (expires - System.currentTimeMillis() + 999) / 1000);
      }
   }

   /** What a change did: its status, and the entry that the key holds after an OK. */
   public record Outcome(Status status, Entry entry) {
   }

   private final String host;
   private final int port;
   private final int maxContentLength;
   private final boolean accessLogging;
   private final ConcurrentMap<String, Entry> entries = new ConcurrentHashMap<>();
   private final AtomicLong casUnique = new AtomicLong();
   private long started;
   private EventLoopGroup group;
   private volatile Channel channel;

   public MemcachedServer(String host, int port, int maxContentLength, boolean accessLogging) {
      this.host = host;
      this.port = port;
      this.maxContentLength = maxContentLength;
      this.accessLogging = accessLogging;
   }

   public int getMaxContentLength() {
      return maxContentLength;
   }

   public boolean isAccessLogging() {
      return accessLogging;
   }

   public boolean isRunning() {
      Channel ch = channel;
      return ch != null && ch.isActive();
   }

   /** The address the server listens on. */
   public InetSocketAddress address() {
      return (InetSocketAddress) channel.localAddress();
   }

   public void start() throws InterruptedException {
      started = System.currentTimeMillis();
      group = new NioEventLoopGroup();
      channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
               @Override
               protected void initChannel(SocketChannel ch) {
                  ch.pipeline().addLast(new ByteToMessageDecoder() {
                     @Override
                     protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                        // The buffered bytes are handed on to the decoder that takes this one's place
                        ctx.pipeline().replace(this, "decoder", in.getByte(in.readerIndex()) == (byte) 0x80
                              ? new BinaryOpDecoderImpl(MemcachedServer.this) : new TextOpDecoderImpl(MemcachedServer.this));
                     }
                  }, new ChannelInboundHandlerAdapter() {
                     @Override
                     public void channelRead(ChannelHandlerContext ctx, Object reply) {
                        ctx.writeAndFlush(reply);
                     }
                  });
               }
            }).bind(host, port).sync().channel();
   }

   /** Closes the listening channel and every connection. */
   public void stop() {
      Channel ch = channel;
      if (ch != null) {
         ch.close().syncUninterruptibly();
         group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
      }
   }

   /** The live entry under key, or null. */
   public Entry get(String key) {
      Entry entry = entries.get(key);
      if (entry != null && entry.expired(System.currentTimeMillis())) {
         entries.remove(key, entry);
         return null;
      }
      return entry;
   }

   /**
    * Applies change, atomically, to the live entry under key (null when there is none). A cas other
    * than 0 must match the entry's, or nothing changes. The entry of an OK outcome takes the key's
    * place (null removes it); any other outcome leaves the key as it was.
    */
   private Outcome change(String key, long cas, Function<Entry, Outcome> change) {
      Outcome[] outcome = new Outcome[1];
      long now = System.currentTimeMillis();
      entries.compute(key, (k, old) -> {
         Entry live = old == null || old.expired(now) ? null : old;
         if (cas != 0 && live == null) {
            outcome[0] = new Outcome(Status.NOT_FOUND, null);
         } else if (cas != 0 && live.cas() != cas) {
            outcome[0] = new Outcome(Status.EXISTS, live);
         } else {
            outcome[0] = change.apply(live);
         }
         return outcome[0].status() == Status.OK ? outcome[0].entry() : live;
      });
      return outcome[0];
   }

   private Outcome stored(byte[] value, int flags, long expires) {
      return new Outcome(Status.OK, new Entry(value, flags, casUnique.incrementAndGet(), expires));
   }

   public Outcome store(String key, Mode mode, byte[] value, int flags, int exptime, long cas) {
      return change(key, cas, old -> {
         if (old == null ? mode != Mode.SET && mode != Mode.ADD : mode == Mode.ADD) {
            return new Outcome(Status.NOT_STORED, old);
         }
         if (mode == Mode.APPEND || mode == Mode.PREPEND) {
            byte[] first = mode == Mode.APPEND ? old.value() : value;
            byte[] second = mode == Mode.APPEND ? value : old.value();
            byte[] joined = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            return stored(joined, old.flags(), old.expires());
         }
         return stored(value, flags, expiry(exptime));
      });
   }

   public Outcome delete(String key, long cas) {
      return change(key, cas, old -> new Outcome(old == null ? Status.NOT_FOUND : Status.OK, null));
   }

   public Outcome touch(String key, int exptime) {
      return change(key, 0, old -> old == null ? new Outcome(Status.NOT_FOUND, null)
            : new Outcome(Status.OK, new Entry(old.value(), old.flags(), old.cas(), expiry(exptime))));
   }

   /**
    * Adds delta to the unsigned 64-bit number stored under key, or takes it away: an increment wraps,
    * a decrement stops at 0. On a miss, initial is stored with exptime, unless initial is null.
    */
   public Outcome incr(String key, long delta, boolean decrement, long cas, Long initial, int exptime) {
      return change(key, cas, old -> {
         if (old == null) {
            return initial == null ? new Outcome(Status.NOT_FOUND, null)
                  : stored(Long.toUnsignedString(initial).getBytes(StandardCharsets.US_ASCII), 0, expiry(exptime));
         }
         long value;
         try {
            value = Long.parseUnsignedLong(new String(old.value(), StandardCharsets.US_ASCII));
         } catch (NumberFormatException e) {
            return new Outcome(Status.NON_NUMERIC, old);
         }
         long result = !decrement ? value + delta : Long.compareUnsigned(value, delta) < 0 ? 0 : value - delta;
         return stored(Long.toUnsignedString(result).getBytes(StandardCharsets.US_ASCII), old.flags(), old.expires());
      });
   }

   /** Removes every entry, at once or after delay (an expiry, as for an entry). */
   public void flush(int delay) {
      if (delay <= 0) {
         entries.clear();
      } else {
         group.schedule(entries::clear, expiry(delay) - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      }
   }

   public Map<String, String> stats() {
      long now = System.currentTimeMillis();
      Map<String, String> stats = new LinkedHashMap<>();
      stats.put("pid", String.valueOf(ProcessHandle.current().pid()));
      stats.put("uptime", String.valueOf((now - started) / 1000));
      stats.put("time", String.valueOf(now / 1000));
      stats.put("version", VERSION);
      stats.put("curr_items", String.valueOf(entries.values().stream().filter(e -> !e.expired(now)).count()));
      return stats;
   }

   /** An expiry as memcached reads it: 0 never, up to 30 days seconds from now, above that a Unix time, negative already past. */
   private static long expiry(int exptime) {
      if (exptime == 0) {
         return 0;
      }
      return exptime < 0 ? 1 : exptime <= MAX_RELATIVE_EXPIRY ? System.currentTimeMillis() + exptime * 1000L : exptime * 1000L;
   }

   /**
    * Starts the server: {@code --host=ADDRESS} (127.0.0.1), {@code --port=N} (11211),
    * {@code --max-content-length=BYTES} (10485760, the largest request) and {@code --access-log}
    * (off).
    */
   public static void main(String[] args) throws InterruptedException {
      String host = "127.0.0.1";
      int port = 11211;
      int maxContentLength = 10 * 1024 * 1024;
      boolean accessLogging = false;
      for (String arg : args) {
         String[] option = arg.split("=", 2);
         switch (option[0]) {
            case "--host" -> host = option[1];
            case "--port" -> port = Integer.parseInt(option[1]);
            case "--max-content-length" -> maxContentLength = Integer.parseInt(option[1]);
            case "--access-log" -> accessLogging = option.length == 1 || Boolean.parseBoolean(option[1]);
            default -> throw new IllegalArgumentException("Unknown option " + arg);
         }
      }
      MemcachedServer server = new MemcachedServer(host, port, maxContentLength, accessLogging);
      server.start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      System.out.println("Memcached server listening on " + server.address().getHostString() + ":" + server.address().getPort());
      server.channel.closeFuture().sync();
   }
}
