package org.infinispan.server.memcached.text;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ByteProcessor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.security.auth.Subject;

import org.infinispan.server.memcached.MemcachedBaseDecoder;
import org.infinispan.server.memcached.MemcachedServer;
import org.infinispan.server.memcached.MemcachedServer.Entry;
import org.infinispan.server.memcached.MemcachedServer.Mode;
import org.infinispan.server.memcached.MemcachedServer.Outcome;
import org.infinispan.server.memcached.MemcachedServer.Status;

/**
 * The commands of the text protocol, classic and meta, that TextOpDecoderImpl calls once it has
 * parsed a request. Each computes its reply from the server's entries; the reply is handed on
 * through the decoder's output.
 */
public abstract class TextOpDecoder extends MemcachedBaseDecoder {
   private static final String CRLF = "\r\n";
   private static final String NON_NUMERIC = "cannot increment or decrement non-numeric value";

   /** Finds the end of a token: a space or the end of the line. */
   protected final ByteProcessor reader = b -> b != ' ' && b != '\r' && b != '\n';

   protected TextOpDecoder(MemcachedServer server, Subject subject) {
      super(server, subject);
   }

   /** Answers a failed request: ERROR, CLIENT_ERROR or, for an unexpected failure, SERVER_ERROR. */
   protected void exceptionCaught(TextHeader header, Throwable t) {
      String reply;
      if (t instanceof UnsupportedOperationException) {
         reply = "ERROR";
      } else if (t instanceof IllegalArgumentException) {
         reply = "CLIENT_ERROR " + t.getMessage();
      } else {
         log.exceptionReported(t);
         reply = "SERVER_ERROR " + t.getMessage();
      }
      channel.writeAndFlush(respond(header, write(Unpooled.buffer(), reply, CRLF)));
   }

   protected ByteBuf set(TextHeader header, byte[] key, byte[] value, int flags, int exptime, boolean noreply) {
      return store(header, key, Mode.SET, value, flags, exptime, 0, noreply);
   }

   protected ByteBuf add(TextHeader header, byte[] key, byte[] value, int flags, int exptime, boolean noreply) {
      return store(header, key, Mode.ADD, value, flags, exptime, 0, noreply);
   }

   protected ByteBuf replace(TextHeader header, byte[] key, byte[] value, int flags, int exptime, boolean noreply) {
      return store(header, key, Mode.REPLACE, value, flags, exptime, 0, noreply);
   }

   protected ByteBuf concat(TextHeader header, byte[] key, byte[] value, int flags, int exptime, boolean noreply, boolean append) {
      return store(header, key, append ? Mode.APPEND : Mode.PREPEND, value, flags, exptime, 0, noreply);
   }

   protected ByteBuf cas(TextHeader header, byte[] key, byte[] value, int flags, int exptime, long casUnique, boolean noreply) {
      return store(header, key, Mode.SET, value, flags, exptime, compared(casUnique), noreply);
   }

   private ByteBuf store(TextHeader header, byte[] key, Mode mode, byte[] value, int flags, int exptime, long cas, boolean noreply) {
      Status status = server.store(key(key), mode, value, flags, exptime, cas).status();
      return reply(header, noreply, status == Status.OK ? "STORED" : status.name());
   }

   protected ByteBuf delete(TextHeader header, byte[] key, boolean noreply) {
      Status status = server.delete(key(key), 0).status();
      return reply(header, noreply, status == Status.OK ? "DELETED" : status.name());
   }

   protected ByteBuf touch(TextHeader header, byte[] key, int exptime, boolean noreply) {
      Status status = server.touch(key(key), exptime).status();
      return reply(header, noreply, status == Status.OK ? "TOUCHED" : status.name());
   }

   protected ByteBuf incr(TextHeader header, byte[] key, byte[] delta, boolean noreply, boolean increment) {
      long by;
      try {
         by = Long.parseUnsignedLong(new String(delta, StandardCharsets.ISO_8859_1));
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException("invalid numeric delta argument");
      }
      Outcome outcome = server.incr(key(key), by, !increment, 0, null, 0);
      if (outcome.status() == Status.NON_NUMERIC) {
         throw new IllegalArgumentException(NON_NUMERIC);
      }
      return reply(header, noreply, outcome.status() == Status.OK ? key(outcome.entry().value()) : outcome.status().name());
   }

   protected ByteBuf get(TextHeader header, List<byte[]> keys, boolean withCas) {
      return values(header, keys, withCas, server::get);
   }

   protected ByteBuf gat(TextHeader header, int exptime, List<byte[]> keys, boolean withCas) {
      return values(header, keys, withCas, key -> server.touch(key, exptime).entry());
   }

   /** VALUE lines for the keys that lookup finds, then END. */
   private ByteBuf values(TextHeader header, List<byte[]> keys, boolean withCas, Function<String, Entry> lookup) {
      if (keys.isEmpty()) {
         throw new UnsupportedOperationException("No key");
      }
      ByteBuf buf = Unpooled.buffer();
      for (byte[] key : keys) {
         Entry entry = lookup.apply(key(key));
         if (entry != null) {
            write(buf, "VALUE ", key, " ", Integer.toUnsignedString(entry.flags()), " ", entry.value().length,
                  withCas ? " " + entry.cas() : "", CRLF, entry.value(), CRLF);
         }
      }
      return respond(header, write(buf, "END", CRLF));
   }

   /** flush_all [delay] [noreply] */
   protected ByteBuf flush_all(TextHeader header, List<byte[]> varargs) {
      boolean noreply = !varargs.isEmpty() && key(varargs.get(varargs.size() - 1)).equals("noreply");
      server.flush(varargs.size() > (noreply ? 1 : 0) ? (int) TextIntrinsics.number(key(varargs.get(0))) : 0);
      return reply(header, noreply, "OK");
   }

   protected ByteBuf version(TextHeader header) {
      return reply(header, false, "VERSION " + MemcachedServer.VERSION);
   }

   protected void quit(TextHeader header) {
      closeAfterWrites(respond(header, Unpooled.EMPTY_BUFFER));
   }

   protected ByteBuf stats(TextHeader header, List<byte[]> keys) {
      if (!keys.isEmpty()) {
         throw new UnsupportedOperationException("Unknown statistics group");
      }
      ByteBuf buf = Unpooled.buffer();
      server.stats().forEach((name, value) -> write(buf, "STAT ", name, " ", value, CRLF));
      return respond(header, write(buf, "END", CRLF));
   }

   /** Meta get: VA and the value with v, HD without, EN on a miss. */
   protected ByteBuf mg(TextHeader header, byte[] key, List<byte[]> varargs) {
      Map<Character, String> flags = flags(varargs, "vkfcstTOq");
      Entry entry = flags.containsKey('T') ? server.touch(key(key), (int) number(flags.get('T'), 0)).entry() : server.get(key(key));
      if (entry == null) {
         return reply(header, flags.containsKey('q'), "EN");
      }
      return meta(header, "HD", varargs, key, entry, flags.containsKey('v') ? entry.value() : null);
   }

   /** Meta set: HD stored, NS not stored, EX CAS mismatch, NF not found. */
   protected ByteBuf ms(TextHeader header, byte[] key, byte[] value, List<byte[]> varargs) {
      Map<Character, String> flags = flags(varargs, "FTCMckOq");
      Mode mode = switch (flags.getOrDefault('M', "S")) {
         case "S" -> Mode.SET;
         case "E" -> Mode.ADD;
         case "A" -> Mode.APPEND;
         case "P" -> Mode.PREPEND;
         case "R" -> Mode.REPLACE;
         default -> throw new IllegalArgumentException("invalid mode for ms M token");
      };
      Outcome outcome = server.store(key(key), mode, value, (int) number(flags.get('F'), 0), (int) number(flags.get('T'), 0), cas(flags));
      return meta(header, outcome, flags, varargs, key, null);
   }

   /** Meta delete: HD deleted, NF not found, EX CAS mismatch. */
   protected ByteBuf md(TextHeader header, byte[] key, List<byte[]> varargs) {
      Map<Character, String> flags = flags(varargs, "CkOq");
      return meta(header, server.delete(key(key), cas(flags)), flags, varargs, key, null);
   }

   /** Meta arithmetic: HD, or VA and the new number with v; NF on a miss unless N creates it. */
   protected ByteBuf ma(TextHeader header, byte[] key, List<byte[]> varargs) {
      Map<Character, String> flags = flags(varargs, "NJDMTCtcvkOq");
      boolean decrement = switch (flags.getOrDefault('M', "I")) {
         case "I", "+" -> false;
         case "D", "-" -> true;
         default -> throw new IllegalArgumentException("invalid mode for ma M token");
      };
      Outcome outcome = server.incr(key(key), number(flags.get('D'), 1), decrement, number(flags.get('C'), 0),
            flags.containsKey('N') ? number(flags.get('J'), 0) : null, (int) number(flags.get('N'), 0));
      if (outcome.status() == Status.NON_NUMERIC) {
         throw new IllegalArgumentException(NON_NUMERIC);
      }
      if (outcome.status() == Status.OK && flags.containsKey('T')) {
         outcome = server.touch(key(key), (int) number(flags.get('T'), 0));
      }
      return meta(header, outcome, flags, varargs, key, flags.containsKey('v') && outcome.entry() != null ? outcome.entry().value() : null);
   }

   protected ByteBuf mn(TextHeader header) {
      return reply(header, false, "MN");
   }

   /** Meta debug: what is known of an entry, but its value. */
   protected ByteBuf me(TextHeader header, byte[] key, List<byte[]> varargs) {
      flags(varargs, "");
      Entry entry = server.get(key(key));
      if (entry == null) {
         return reply(header, false, "EN");
      }
      return respond(header, write(Unpooled.buffer(), "ME ", key, " exp=", entry.ttl(), " cas=", entry.cas(), " size=", entry.value().length, CRLF));
   }

   /** The flags of a meta command, each with its token; a flag that the command does not take is an error. */
   private static Map<Character, String> flags(List<byte[]> varargs, String allowed) {
      Map<Character, String> flags = new HashMap<>();
      for (byte[] token : varargs) {
         char flag = (char) token[0];
         if (allowed.indexOf(flag) < 0) {
            throw new IllegalArgumentException("invalid flag");
         }
         flags.put(flag, new String(token, 1, token.length - 1, StandardCharsets.ISO_8859_1));
      }
      return flags;
   }

   private static long number(String token, long absent) {
      return token == null ? absent : TextIntrinsics.number(token);
   }

   /** A cas that the client gives always compares: 0, which means "compare nothing" to the server, becomes -1, which no entry has either. */
   private static long compared(long cas) {
      return cas == 0 ? -1 : cas;
   }

   /** The cas of a meta command's C token; 0, to compare nothing, without one. */
   private static long cas(Map<Character, String> flags) {
      return flags.containsKey('C') ? compared(number(flags.get('C'), 0)) : 0;
   }

   /** The reply to a meta change: HD, NS, EX or NF; with q, nothing for HD. */
   private ByteBuf meta(TextHeader header, Outcome outcome, Map<Character, String> flags, List<byte[]> varargs, byte[] key, byte[] data) {
      if (outcome.status() == Status.OK && flags.containsKey('q')) {
         return respond(header, Unpooled.EMPTY_BUFFER);
      }
      String code = switch (outcome.status()) {
         case NOT_STORED -> "NS";
         case EXISTS -> "EX";
         case NOT_FOUND -> "NF";
         default -> "HD";
      };
      return meta(header, code, varargs, key, outcome.status() == Status.OK ? outcome.entry() : null, data);
   }

   /** A meta reply: its code (VA and the size when there is data), then the return flags in the order that the request gave them. */
   private ByteBuf meta(TextHeader header, String code, List<byte[]> varargs, byte[] key, Entry entry, byte[] data) {
      ByteBuf buf = write(Unpooled.buffer(), data == null ? code : "VA " + data.length);
      for (byte[] token : varargs) {
         switch (token[0]) {
            case 'k' -> write(buf, " k", key);
            case 'O' -> write(buf, " ", token);
            case 'c' -> write(buf, entry == null ? "" : " c" + entry.cas());
            case 'f' -> write(buf, entry == null ? "" : " f" + Integer.toUnsignedString(entry.flags()));
            case 's' -> write(buf, entry == null ? "" : " s" + entry.value().length);
            case 't' -> write(buf, entry == null ? "" : " t" + entry.ttl());
            default -> {
            }
         }
      }
      write(buf, CRLF);
      return respond(header, data == null ? buf : write(buf, data, CRLF));
   }

   /** A one-line reply, or nothing with noreply. */
   private ByteBuf reply(TextHeader header, boolean noreply, String line) {
      return respond(header, noreply ? Unpooled.EMPTY_BUFFER : write(Unpooled.buffer(), line, CRLF));
   }

   /** Writes byte arrays as they are and anything else as its text. */
   private static ByteBuf write(ByteBuf buf, Object... parts) {
      for (Object part : parts) {
         if (part instanceof byte[] bytes) {
            buf.writeBytes(bytes);
         } else {
            buf.writeCharSequence(String.valueOf(part), StandardCharsets.ISO_8859_1);
         }
      }
      return buf;
   }
}
