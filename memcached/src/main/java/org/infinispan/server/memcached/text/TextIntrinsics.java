package org.infinispan.server.memcached.text;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.util.ByteProcessor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The token readers of the text state machine. A token ends at a space, which is read with it, or
 * at the end of the line, which is left for eowc, short_ or a list reader. Each reader leaves the
 * reader index where it was when its bytes are not all there yet, and throws TooLongFrameException
 * when they could not fit in the bytes that the request may still take. A line that can't be
 * parsed is read to its end before the error is thrown: UnsupportedOperationException for an
 * unknown command or a missing argument, IllegalArgumentException for a malformed one.
 */
public final class TextIntrinsics {
   static final String BAD_FORMAT = "bad command line format";
   private static final short CRLF = ('\r' << 8) | '\n';
   private static final byte[] NOREPLY = "noreply".getBytes(StandardCharsets.US_ASCII);

   private TextIntrinsics() {
   }

   public static TextCommand command(ByteBuf buf, ByteProcessor reader, int available) {
      byte[] token = token(buf, reader, available);
      if (token == null) {
         return null;
      }
      String name = new String(token, StandardCharsets.ISO_8859_1);
      try {
         return TextCommand.valueOf(name);
      } catch (IllegalArgumentException e) {
         skipLine(buf);
         throw new UnsupportedOperationException("Unknown command " + name);
      }
   }

   public static byte[] text_key(ByteBuf buf, ByteProcessor reader, int available) {
      return token(buf, reader, available);
   }

   public static byte[] text(ByteBuf buf, ByteProcessor reader, int available) {
      return token(buf, reader, available);
   }

   /** A 32-bit number, signed or unsigned. */
   public static int int_number(ByteBuf buf, ByteProcessor reader, int available) {
      return (int) number(buf, token(buf, reader, available), Integer.MIN_VALUE, 0xFFFFFFFFL);
   }

   public static long long_number(ByteBuf buf, ByteProcessor reader, int available) {
      return number(buf, token(buf, reader, available), Long.MIN_VALUE, Long.MAX_VALUE);
   }

   public static List<byte[]> text_key_list(ByteBuf buf, ByteProcessor reader, int available) {
      return text_list(buf, reader, available);
   }

   /** The tokens left on the line, which is read to its end; an empty list when there are none. */
   public static List<byte[]> text_list(ByteBuf buf, ByteProcessor reader, int available) {
      int lf = buf.indexOf(buf.readerIndex(), buf.writerIndex(), (byte) '\n');
      checkAvailable(buf, lf < 0 ? buf.writerIndex() : lf, available);
      if (lf < 0) {
         return null;
      }
      int end = lf > buf.readerIndex() && buf.getByte(lf - 1) == '\r' ? lf - 1 : lf;
      List<byte[]> tokens = new ArrayList<>();
      for (String token : buf.toString(buf.readerIndex(), end - buf.readerIndex(), StandardCharsets.ISO_8859_1).split(" ")) {
         if (!token.isEmpty()) {
            tokens.add(token.getBytes(StandardCharsets.ISO_8859_1));
         }
      }
      buf.readerIndex(lf + 1);
      return tokens;
   }

   /** Reads the rest of the line, which holds nothing or noreply, and tells whether it is noreply. */
   public static boolean eowc(ByteBuf buf) {
      List<byte[]> rest = text_list(buf, null, Integer.MAX_VALUE);
      if (rest == null || rest.isEmpty()) {
         return false;
      }
      if (rest.size() > 1 || !Arrays.equals(rest.get(0), NOREPLY)) {
         throw new IllegalArgumentException(BAD_FORMAT);
      }
      return true;
   }

   /** The \r\n that ends a line or a data block. */
   public static short short_(ByteBuf buf) {
      if (buf.readableBytes() < 2) {
         return 0;
      }
      short eol = buf.readShort();
      if (eol != CRLF) {
         if ((eol & 0xff) != '\n') {
            skipLine(buf);
         }
         throw new IllegalArgumentException("bad data chunk");
      }
      return eol;
   }

   public static byte[] fixedArray(ByteBuf buf, int size, int available) {
      if (size > available) {
         throw new TooLongFrameException("Request of more than " + available + " bytes");
      }
      if (buf.readableBytes() < size) {
         return null;
      }
      byte[] array = new byte[size];
      buf.readBytes(array);
      return array;
   }

   /** A signed or an unsigned 64-bit number. */
   static long number(String token) {
      try {
         return token.startsWith("-") ? Long.parseLong(token) : Long.parseUnsignedLong(token);
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException(BAD_FORMAT);
      }
   }

   private static long number(ByteBuf buf, byte[] token, long min, long max) {
      if (token == null) {
         return 0;
      }
      try {
         long number = number(new String(token, StandardCharsets.ISO_8859_1));
         if (number >= min && number <= max) {
            return number;
         }
      } catch (IllegalArgumentException e) {
         // the line is ended below
      }
      skipLine(buf);
      throw new IllegalArgumentException(BAD_FORMAT);
   }

   private static byte[] token(ByteBuf buf, ByteProcessor reader, int available) {
      int start = buf.readerIndex();
      while (start < buf.writerIndex() && buf.getByte(start) == ' ') {
         start++;
      }
      int end = buf.forEachByte(start, buf.writerIndex() - start, reader);
      checkAvailable(buf, end < 0 ? buf.writerIndex() : end, available);
      if (end < 0) {
         return null;
      }
      byte[] token = new byte[end - start];
      buf.getBytes(start, token);
      buf.readerIndex(buf.getByte(end) == ' ' ? end + 1 : end);
      if (token.length == 0) {
         skipLine(buf);
         throw new UnsupportedOperationException("Missing argument");
      }
      return token;
   }

   /** Throws when the bytes up to end, from the reader index, are more than the request may still take. */
   private static void checkAvailable(ByteBuf buf, int end, int available) {
      if (end - buf.readerIndex() > available) {
         throw new TooLongFrameException("Request line of more than " + available + " bytes");
      }
   }

   private static void skipLine(ByteBuf buf) {
      int lf = buf.indexOf(buf.readerIndex(), buf.writerIndex(), (byte) '\n');
      buf.readerIndex(lf < 0 ? buf.writerIndex() : lf + 1);
   }
}
