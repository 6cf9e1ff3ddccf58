package org.infinispan.server.memcached.binary;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.security.auth.Subject;

import org.infinispan.commons.util.Util;
import org.infinispan.server.memcached.MemcachedBaseDecoder;
import org.infinispan.server.memcached.MemcachedServer;
import org.infinispan.server.memcached.MemcachedServer.Entry;
import org.infinispan.server.memcached.MemcachedServer.Mode;
import org.infinispan.server.memcached.MemcachedServer.Outcome;
import org.infinispan.server.memcached.MemcachedServer.Status;

/**
 * The commands of the binary protocol that BinaryOpDecoderImpl calls once it has parsed a request.
 * Each computes its response from the server's entries: magic 0x81, the request's opcode and
 * opaque, a status and the entry's CAS. The quiet forms answer nothing on success.
 */
public abstract class BinaryOpDecoder extends MemcachedBaseDecoder {
   private static final short SUCCESS = 0x00;
   private static final short KEY_ENOENT = 0x01;
   private static final short KEY_EEXISTS = 0x02;
   private static final short NOT_STORED = 0x05;
   private static final short DELTA_BADVAL = 0x06;
   private static final short INTERNAL_ERROR = 0x84;
   private static final byte[] NONE = Util.EMPTY_BYTE_ARRAY;

   private final BinaryHeader header = new BinaryHeader();

   protected BinaryOpDecoder(MemcachedServer server, Subject subject) {
      super(server, subject);
   }

   protected BinaryHeader acquireHeader() {
      return header;
   }

   /**
    * Logs a failure and answers it with an internal error. Without a header, the request's own
    * header could not be read (a wrong magic byte or an unknown opcode): the stream can't be
    * followed any further, and the connection is closed. So it is when the header names no
    * opcode yet: the first request of the connection failed before its header was refreshed.
    */
   protected void exceptionCaught(BinaryHeader header, Throwable t) {
      log.exceptionReported(t);
      if (header == null || header.op == null) {
         closeAfterWrites(Unpooled.EMPTY_BUFFER);
      } else {
         channel.writeAndFlush(reply(header, INTERNAL_ERROR, 0, NONE, NONE, bytes(String.valueOf(t.getMessage()))));
      }
   }

   protected ByteBuf get(BinaryHeader header, byte[] key, boolean quiet) {
      return value(header, server.get(key(key)), key, quiet);
   }

   protected ByteBuf gat(BinaryHeader header, byte[] key, int expiration, boolean quiet) {
      return value(header, server.touch(key(key), expiration).entry(), key, quiet);
   }

   /** The entry's flags and value, and the key for the K forms; not found on a miss. */
   private ByteBuf value(BinaryHeader header, Entry entry, byte[] key, boolean quiet) {
      boolean withKey = header.op == BinaryCommand.GETK || header.op == BinaryCommand.GETKQ
            || header.op == BinaryCommand.GATK || header.op == BinaryCommand.GATKQ;
      if (entry == null) {
         return quiet ? respond(header, Unpooled.EMPTY_BUFFER)
               : reply(header, KEY_ENOENT, 0, NONE, withKey ? key : NONE, withKey ? NONE : message(KEY_ENOENT));
      }
      return reply(header, SUCCESS, entry.cas(), flags(entry.flags()), withKey ? key : NONE, entry.value());
   }

   protected ByteBuf set(BinaryHeader header, byte[] key, byte[] value, int flags, int expiration, boolean quiet) {
      return store(header, key, Mode.SET, value, flags, expiration, quiet);
   }

   protected ByteBuf add(BinaryHeader header, byte[] key, byte[] value, int flags, int expiration, boolean quiet) {
      return store(header, key, Mode.ADD, value, flags, expiration, quiet);
   }

   protected ByteBuf replace(BinaryHeader header, byte[] key, byte[] value, int flags, int expiration, boolean quiet) {
      return store(header, key, Mode.REPLACE, value, flags, expiration, quiet);
   }

   protected ByteBuf append(BinaryHeader header, byte[] key, byte[] value, boolean quiet) {
      return store(header, key, Mode.APPEND, value, 0, 0, quiet);
   }

   protected ByteBuf prepend(BinaryHeader header, byte[] key, byte[] value, boolean quiet) {
      return store(header, key, Mode.PREPEND, value, 0, 0, quiet);
   }

   private ByteBuf store(BinaryHeader header, byte[] key, Mode mode, byte[] value, int flags, int expiration, boolean quiet) {
      Outcome outcome = server.store(key(key), mode, value, flags, expiration, header.cas);
      // An add finds the key there already, a replace finds none
      short status = outcome.status() != Status.NOT_STORED ? status(outcome.status())
            : mode == Mode.ADD ? KEY_EEXISTS : mode == Mode.REPLACE ? KEY_ENOENT : NOT_STORED;
      return done(header, status, outcome, NONE, quiet);
   }

   protected ByteBuf delete(BinaryHeader header, byte[] key, boolean quiet) {
      Outcome outcome = server.delete(key(key), header.cas);
      return done(header, status(outcome.status()), outcome, NONE, quiet);
   }

   /**
    * Adds delta, or for DECREMENT takes it away (the decoder hands it on negated). On a miss the
    * initial value is stored, unless the expiration is 0xffffffff.
    */
   protected ByteBuf increment(BinaryHeader header, byte[] key, long delta, long initial, int expiration, boolean quiet) {
      boolean decrement = header.op == BinaryCommand.DECREMENT || header.op == BinaryCommand.DECREMENTQ;
      Outcome outcome = server.incr(key(key), decrement ? -delta : delta, decrement, header.cas, expiration == -1 ? null : initial, expiration);
      byte[] value = outcome.status() != Status.OK ? NONE
            : ByteBuffer.allocate(Long.BYTES).putLong(Long.parseUnsignedLong(key(outcome.entry().value()))).array();
      return done(header, status(outcome.status()), outcome, value, quiet);
   }

   protected ByteBuf touch(BinaryHeader header, byte[] key, int expiration) {
      Outcome outcome = server.touch(key(key), expiration);
      return outcome.status() == Status.OK ? reply(header, SUCCESS, outcome.entry().cas(), flags(outcome.entry().flags()), NONE, NONE)
            : done(header, status(outcome.status()), outcome, NONE, false);
   }

   protected ByteBuf flush(BinaryHeader header, int expiration, boolean quiet) {
      server.flush(expiration);
      return quiet ? respond(header, Unpooled.EMPTY_BUFFER) : reply(header, SUCCESS, 0, NONE, NONE, NONE);
   }

   protected ByteBuf noop(BinaryHeader header) {
      return reply(header, SUCCESS, 0, NONE, NONE, NONE);
   }

   protected ByteBuf version(BinaryHeader header) {
      return reply(header, SUCCESS, 0, NONE, NONE, bytes(MemcachedServer.VERSION));
   }

   /** Answers QUIT, or nothing for QUITQ, then closes the connection. The header was not refreshed for it. */
   protected ByteBuf quit(BinaryHeader header, boolean quiet) {
      header.op = quiet ? BinaryCommand.QUITQ : BinaryCommand.QUIT;
      closeAfterWrites(quiet ? respond(header, Unpooled.EMPTY_BUFFER) : reply(header, SUCCESS, 0, NONE, NONE, NONE));
      return Unpooled.EMPTY_BUFFER;
   }

   /** Succeeds and changes nothing: the server has no verbosity. The header was not refreshed for it. */
   protected ByteBuf verbosityLevel(BinaryHeader header, int verbosity) {
      header.op = BinaryCommand.VERBOSITY;
      return reply(header, SUCCESS, 0, NONE, NONE, NONE);
   }

   /** One response a statistic, then one with no key; a group, named by the key, is not found. */
   protected ByteBuf stat(BinaryHeader header, byte[] key) {
      if (key.length > 0) {
         return reply(header, KEY_ENOENT, 0, NONE, NONE, message(KEY_ENOENT));
      }
      ByteBuf buf = Unpooled.buffer();
      server.stats().forEach((name, value) -> response(buf, header, SUCCESS, 0, NONE, bytes(name), bytes(value)));
      return respond(header, response(buf, header, SUCCESS, 0, NONE, NONE, NONE));
   }

   /** The key cluster: this server as {@code <config version>\n<host>|<ip address>|<port>\n}. */
   protected ByteBuf config(BinaryHeader header, byte[] key) {
      if (!key(key).equals("cluster")) {
         return reply(header, KEY_ENOENT, 0, NONE, NONE, message(KEY_ENOENT));
      }
      InetSocketAddress address = server.address();
      String value = "1\n" + address.getHostString() + "|" + address.getAddress().getHostAddress() + "|" + address.getPort() + "\n";
      return reply(header, SUCCESS, 0, flags(0), NONE, bytes(value));
   }

   /** The response to a change: the status, with the new CAS and value on success; nothing for a quiet success. */
   private ByteBuf done(BinaryHeader header, short status, Outcome outcome, byte[] value, boolean quiet) {
      if (status != SUCCESS) {
         return reply(header, status, 0, NONE, NONE, message(status));
      }
      return quiet ? respond(header, Unpooled.EMPTY_BUFFER) : reply(header, SUCCESS, outcome.entry() == null ? 0 : outcome.entry().cas(), NONE, NONE, value);
   }

   private static short status(Status status) {
      return switch (status) {
         case OK -> SUCCESS;
         case NOT_STORED -> NOT_STORED;
         case EXISTS -> KEY_EEXISTS;
         case NOT_FOUND -> KEY_ENOENT;
         case NON_NUMERIC -> DELTA_BADVAL;
      };
   }

   private static byte[] message(short status) {
      return bytes(switch (status) {
         case KEY_ENOENT -> "Not found";
         case KEY_EEXISTS -> "Data exists for key.";
         case NOT_STORED -> "Not stored.";
         default -> "Non-numeric server-side value for incr or decr";
      });
   }

   private ByteBuf reply(BinaryHeader header, short status, long cas, byte[] extras, byte[] key, byte[] value) {
      return respond(header, response(Unpooled.buffer(), header, status, cas, extras, key, value));
   }

   private static ByteBuf response(ByteBuf buf, BinaryHeader header, short status, long cas, byte[] extras, byte[] key, byte[] value) {
      return buf.writeByte(0x81).writeByte(header.op.code).writeShort(key.length).writeByte(extras.length).writeByte(0)
            .writeShort(status).writeInt(extras.length + key.length + value.length).writeInt(header.opaque).writeLong(cas)
            .writeBytes(extras).writeBytes(key).writeBytes(value);
   }

   private static byte[] flags(int flags) {
      return ByteBuffer.allocate(Integer.BYTES).putInt(flags).array();
   }

   private static byte[] bytes(String text) {
      return text.getBytes(StandardCharsets.ISO_8859_1);
   }
}
