/*
 * Decodes memcached text-protocol requests from a Netty byte buffer with a resumable state
 * machine, turning each complete request into an operation result added to the output list. decode
 * repeatedly calls dispatch, which routes the integer state to one of two switch methods, each
 * state parsing one token through TextIntrinsics and storing it in an instance field. A state that
 * consumes no bytes returns false and leaves state unchanged, so the next decode call with more
 * bytes resumes at the same token. State 0 clears all per-request fields, states 1 to 4 read the
 * command word, and stateForCommand then picks the first state of that command's chain of argument
 * states. The final state of each chain calls the matching base-class operation and returns to
 * state 0.
 */
package org.infinispan.server.memcached.text;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.TooLongFrameException;

import java.time.Instant;
import java.util.List;

import javax.security.auth.Subject;

import org.infinispan.commons.util.Util;
import org.infinispan.server.memcached.MemcachedServer;

/**
 * Partial requests live in instance fields between calls, so an instance must be fed the bytes of
 * a single stream in order.
 */
public class TextOpDecoderImpl extends TextOpDecoder {
   /**
    * Current parser position; the value shifted right by 6 selects the switch method, and each
    * state number is the next token to read for one command.
    */
   private int state;
   /**
    * Bytes consumed by the request under way, added up across decode calls and cleared by reset
    * when a new request starts; it feeds the access-log header and the too-large log line.
    */
   private int requestBytes;
   private int parseUnsignedInt;
   private int exptime;
   private byte[] textKey;
   private int flags;
   private ByteBuf token;
   private byte[] valueBytes;
   /**
    * Scratch result of the last int_number parse, copied at once into flags, exptime or valueSize
    * depending on the state that read it.
    */
   private int intNumber;
   private byte[] text;
   private TextCommand command;
   private List<byte[]> keyList;
   private byte[] key;
   private short shortToken;
   private List<byte[]> keys;
   private boolean eowc;
   private long longNumber;
   private int readBuf;
   private long casUnique;
   private long parseLong;
   private boolean consumeLine;
   private TextCommand commandName;
   private int valueSize;
   private byte[] value;
   /**
    * Holds the two-byte terminator read after a value or a bare command word; emitting a request
    * does not read it.
    */
   private short eol;
   private byte[] delta;
   private boolean noreply;
   private List<byte[]> varargs;
   private List<byte[]> textList;
   private List<byte[]> readByteList;

   /**
    * Set once the dead-end error has been reported, so deadEnd reports it at most once.
    */
   private boolean deadEnd = false;

   /**
    * Hands the server and the authenticated subject to the base decoder, which supplies the
    * operation methods, logging and access-log fields used here.
    */
   public TextOpDecoderImpl(MemcachedServer server, Subject subject) {
      super(server, subject);
   }

   /**
    * Uses the base class's ANONYMOUS subject.
    */
   public TextOpDecoderImpl(MemcachedServer server) {
      this(server, ANONYMOUS);
   }

   /**
    * Builds an access-log header only when access logging is on, and returns null otherwise. It
    * relies on reset having cleared key and keys; a get request fills keys but never key, so
    * without that clearing its header would carry the previous request's key.
    */
   private TextHeader getHeader() {
      return accessLogging ? new TextHeader(requestBytes, requestStart, principalName, key, keys, commandName != null ? commandName.name() : null) : null;
   }

   /**
    * Called with whatever bytes have arrived so far. Each call resumes from the saved state and
    * runs states until one reports that it needs more bytes or has emitted a result.
    */
   public void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception {
      int pos = buf.readerIndex();
      try {
         // With auto-read off, the call returns before touching the buffer, so the finally block
         // adds zero and the saved state is kept for a later call.
         if (!ctx.channel().config().isAutoRead()) {
            log.tracef("Auto read was disabled, not reading next bytes yet");
            return;
         } else {
            log.tracef("Auto read was enabled, reading next bytes");
         }
         // dispatch returns true to move on to the next state at once, and false either when a
         // parser made no progress or right after a result was added to out.
         while (dispatch(ctx, buf, out)) {
         }
      } catch (Throwable t) {
         // Any failure, including the IllegalArgumentException for an unknown command, goes to
         // exceptionally, which resets state to 0 or closes the channel.
         exceptionally(ctx, t);
      } finally {
         // Counts the bytes this call consumed even when parsing stopped part-way or failed. For
         // example, a call that starts at reader index 10 and stops at 25 adds 15.
         requestBytes += buf.readerIndex() - pos;
      }
   }

   // States are split into groups of 64 per decoding method
   private boolean dispatch(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception {
      // Groups states in blocks of 64: states 0 to 63 go to group 0 and 64 to 127 go to group 1.
      // For example, state 65 shifted right by 6 is 1, so the gets key list is read in group 1.
      switch (state >> 6) {
         case 0:
            return decodeStateGroup0(ctx, buf, out);
         case 1:
            return decodeStateGroup1(ctx, buf, out);
         default:
            throw new IllegalStateException();
      }
   }

   /**
    * Cases without a return fall through to the next state in the same call. Any state that
    * returns true sets state first so that dispatch re-enters at the new state; a state that
    * returns false keeps its number and is retried.
    */
   private boolean decodeStateGroup0(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception {
      switch (state) {
         case 0:
            // Runs once per request, before the command word is read, so no field of the previous
            // request leaks into this one.
            reset();

            state = 1;
         case 1:

            // Records where the request began in the buffer, in a field the base class provides.
            posBefore = buf.readerIndex();
            state = 2;
         case 2: {

            int pos = buf.readerIndex();
            // The command parser gets the running request byte count from bytesAvailable, together
            // with the shared reader.
            command = TextIntrinsics.command(buf, reader, bytesAvailable(buf, requestBytes));
            // An unchanged reader index means the command word is not complete yet. Returning
            // false while staying in state 2 makes the next call parse it again from the same
            // position.
            if (buf.readerIndex() == pos) {
               return false;
            }
            commandName = command;
            state = 3;
         }
         case 3:
            // Timing starts after the command word is recognised, so the request start excludes
            // time spent waiting for that first token.
            requestStart = Instant.now();
            state = 4;
         case 4:
            // Always returns true after choosing the command's first argument state; an unknown
            // command throws here instead.
            return stateForCommand();
         // Start of the set chain: key, flags, expiry and value size, then the end-of-line marker
         // whose result decides noreply.
         case 5: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 6;
         }
         case 6: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            flags = intNumber;
            state = 7;
         }
         case 7: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 8;
         }
         case 8: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            valueSize = intNumber;
            state = 9;
         }
         case 9: {

            int pos = buf.readerIndex();
            // eowc is read into noreply; the same step ends the argument list of every storage
            // chain before the value is read.
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 10;
         }
         case 10:
            // A positive size jumps to state 12 to read that many value bytes before the
            // terminator. For example, a size of 5 reads 5 bytes in state 12, then the two-byte
            // terminator in state 11, then emits in state 13. A size of zero or less skips the
            // value entirely.
            if (valueSize > 0) {
               state = 12;
               return true;
            }

            // With no value bytes to read, the value is the shared empty array and control falls
            // through to the terminator read.
            value = Util.EMPTY_BYTE_ARRAY;
            state = 11;
         case 11: {

            int pos = buf.readerIndex();
            // Reads the two-byte line end after the value; the value is not complete until this
            // succeeds.
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            // Returning true instead of falling through is needed because state 13 sits after
            // state 12 in the switch, and falling through would re-run the value read.
            state = 13;
            return true;
         }
         case 12: {

            int pos = buf.readerIndex();
            // Reads exactly valueSize bytes; it leaves the reader index unchanged until the whole
            // value can be read, so a value split across network reads is retried as a whole.
            valueBytes = TextIntrinsics.fixedArray(buf, valueSize, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            value = valueBytes;
            // After the value, control goes back to state 11, the terminator read that sits before
            // this case in the switch.
            state = 11;
            return true;
         }
         case 13:
            // The cache must be ready before any cache operation is created; a failure here is
            // thrown into decode's catch.
            assertCacheIsReady();

            // After a result is queued, the loop stops for this call and state 0 is set, so the
            // next call starts a fresh request.
            if (out.add(set(getHeader(), key, value, flags, exptime, noreply))) {
               state = 0;


               return false;
            }
            // If out reports no change, the decoder still returns to state 0 but keeps looping in
            // this call.
            state = 0;

            return true;
         // The add chain reads the same fields in the same order as set, and differs only in the
         // operation it calls.
         case 14: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 15;
         }
         case 15: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            flags = intNumber;
            state = 16;
         }
         case 16: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 17;
         }
         case 17: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            valueSize = intNumber;
            state = 18;
         }
         case 18: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 19;
         }
         case 19:
            if (valueSize > 0) {
               state = 21;
               return true;
            }

            value = Util.EMPTY_BYTE_ARRAY;
            state = 20;
         case 20: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 22;
            return true;
         }
         case 21: {

            int pos = buf.readerIndex();
            valueBytes = TextIntrinsics.fixedArray(buf, valueSize, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            value = valueBytes;
            state = 20;
            return true;
         }
         case 22:
            assertCacheIsReady();

            // Emits an add, which receives the same arguments as set.
            if (out.add(add(getHeader(), key, value, flags, exptime, noreply))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The replace chain follows the same token order as set.
         case 23: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 24;
         }
         case 24: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            flags = intNumber;
            state = 25;
         }
         case 25: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 26;
         }
         case 26: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            valueSize = intNumber;
            state = 27;
         }
         case 27: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 28;
         }
         case 28:
            if (valueSize > 0) {
               state = 30;
               return true;
            }

            value = Util.EMPTY_BYTE_ARRAY;
            state = 29;
         case 29: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 31;
            return true;
         }
         case 30: {

            int pos = buf.readerIndex();
            valueBytes = TextIntrinsics.fixedArray(buf, valueSize, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            value = valueBytes;
            state = 29;
            return true;
         }
         case 31:
            assertCacheIsReady();

            if (out.add(replace(getHeader(), key, value, flags, exptime, noreply))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The delete chain reads only a key and the noreply marker, with no value.
         case 32: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 33;
         }
         case 33: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 34;
         }
         case 34:
            assertCacheIsReady();

            if (out.add(delete(getHeader(), key, noreply))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The append chain parses exactly like set.
         case 35: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 36;
         }
         case 36: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            flags = intNumber;
            state = 37;
         }
         case 37: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 38;
         }
         case 38: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            valueSize = intNumber;
            state = 39;
         }
         case 39: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 40;
         }
         case 40:
            if (valueSize > 0) {
               state = 42;
               return true;
            }

            value = Util.EMPTY_BYTE_ARRAY;
            state = 41;
         case 41: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 43;
            return true;
         }
         case 42: {

            int pos = buf.readerIndex();
            valueBytes = TextIntrinsics.fixedArray(buf, valueSize, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            value = valueBytes;
            state = 41;
            return true;
         }
         case 43:
            assertCacheIsReady();

            // The final argument is true on this chain, which stateForCommand reaches from append;
            // the prepend chain passes false.
            if (out.add(concat(getHeader(), key, value, flags, exptime, noreply, true))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The prepend chain has the same token layout as append.
         case 44: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 45;
         }
         case 45: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            flags = intNumber;
            state = 46;
         }
         case 46: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 47;
         }
         case 47: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            valueSize = intNumber;
            state = 48;
         }
         case 48: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 49;
         }
         case 49:
            if (valueSize > 0) {
               state = 51;
               return true;
            }

            value = Util.EMPTY_BYTE_ARRAY;
            state = 50;
         case 50: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 52;
            return true;
         }
         case 51: {

            int pos = buf.readerIndex();
            valueBytes = TextIntrinsics.fixedArray(buf, valueSize, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            value = valueBytes;
            state = 50;
            return true;
         }
         case 52:
            assertCacheIsReady();

            // Emits a concat with false for prepend.
            if (out.add(concat(getHeader(), key, value, flags, exptime, noreply, false))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The cas chain adds one token, a 64-bit unique value, between the value size and the
         // noreply marker.
         case 53: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 54;
         }
         case 54: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            flags = intNumber;
            state = 55;
         }
         case 55: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 56;
         }
         case 56: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            valueSize = intNumber;
            state = 57;
         }
         case 57: {

            int pos = buf.readerIndex();
            // Parsed as a long, unlike the int fields of the other storage commands.
            longNumber = TextIntrinsics.long_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            casUnique = longNumber;
            state = 58;
         }
         case 58: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 59;
         }
         case 59:
            if (valueSize > 0) {
               state = 61;
               return true;
            }

            value = Util.EMPTY_BYTE_ARRAY;
            state = 60;
         case 60: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 62;
            return true;
         }
         case 61: {

            int pos = buf.readerIndex();
            valueBytes = TextIntrinsics.fixedArray(buf, valueSize, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            value = valueBytes;
            state = 60;
            return true;
         }
         case 62:
            assertCacheIsReady();

            // The cas operation receives the parsed unique value in addition to the set arguments.
            if (out.add(cas(getHeader(), key, value, flags, exptime, casUnique, noreply))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The get chain reads the rest of the line as a list of keys and leaves key null.
         case 63: {

            int pos = buf.readerIndex();
            keyList = TextIntrinsics.text_key_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            keys = keyList;
            state = 64;
         }
         // State 63 falls through here after setting state 64. Returning true sends dispatch to
         // group 1, where get is emitted.
         default:
            return true;

      }
   }

   /**
    * Continues the state machine for states 64 and above, using the same rule that an unchanged
    * reader index means wait for more bytes.
    */
   private boolean decodeStateGroup1(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception {
      switch (state) {
         case 64:
            assertCacheIsReady();

            // Emits a get with false for plain get; gets passes true.
            if (out.add(get(getHeader(), keys, false))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The gets chain differs from get only in the flag passed when the operation is emitted.
         case 65: {

            int pos = buf.readerIndex();
            keyList = TextIntrinsics.text_key_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            keys = keyList;
            state = 66;
         }
         case 66:
            assertCacheIsReady();

            if (out.add(get(getHeader(), keys, true))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The incr chain reads the delta as raw text bytes; any numeric parsing happens inside
         // the operation.
         case 67: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 68;
         }
         case 68: {

            int pos = buf.readerIndex();
            text = TextIntrinsics.text(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            delta = text;
            state = 69;
         }
         case 69: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 70;
         }
         case 70:
            assertCacheIsReady();

            // Emits with true on the chain reached from incr; the decr chain passes false.
            if (out.add(incr(getHeader(), key, delta, noreply, true))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The decr chain has the same layout as incr.
         case 71: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 72;
         }
         case 72: {

            int pos = buf.readerIndex();
            text = TextIntrinsics.text(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            delta = text;
            state = 73;
         }
         case 73: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 74;
         }
         case 74:
            assertCacheIsReady();

            if (out.add(incr(getHeader(), key, delta, noreply, false))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The touch chain reads a key, then an expiry, then the noreply marker, and has no flags
         // or value.
         case 75: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 76;
         }
         case 76: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 77;
         }
         case 77: {

            int pos = buf.readerIndex();
            eowc = TextIntrinsics.eowc(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            noreply = eowc;
            state = 78;
         }
         case 78:
            assertCacheIsReady();

            if (out.add(touch(getHeader(), key, exptime, noreply))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // The gat chain reads the expiry before the key list, which is the reverse of touch's
         // key-then-expiry order.
         case 79: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 80;
         }
         case 80: {

            int pos = buf.readerIndex();
            keyList = TextIntrinsics.text_key_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            keys = keyList;
            state = 81;
         }
         case 81:
            assertCacheIsReady();

            if (out.add(gat(getHeader(), exptime, keys, false))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         case 82: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            exptime = intNumber;
            state = 83;
         }
         case 83: {

            int pos = buf.readerIndex();
            keyList = TextIntrinsics.text_key_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            keys = keyList;
            state = 84;
         }
         case 84:
            assertCacheIsReady();

            // Emits with true for gats and false for gat.
            if (out.add(gat(getHeader(), exptime, keys, true))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // flush_all takes its arguments as a generic list of text tokens, which is passed on
         // without inspection.
         case 85: {

            int pos = buf.readerIndex();
            textList = TextIntrinsics.text_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            varargs = textList;
            state = 86;
         }
         case 86:
            assertCacheIsReady();

            if (out.add(flush_all(getHeader(), varargs))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // version only needs the line end after the command word.
         case 87: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 88;
         }
         case 88:

            // Unlike the cache operations, version is emitted without the cache-ready check.
            if (out.add(version(getHeader()))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // quit reads the line end, then hands off to quit instead of adding anything to out.
         case 89: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 90;
         }
         case 90:
            // Nothing is queued, so the method returns true and the loop continues at state 0 in
            // the same call.
            quit(getHeader());
            state = 0;

            return true;
         // stats reads an optional key list that is passed through to the operation.
         case 91: {

            int pos = buf.readerIndex();
            keyList = TextIntrinsics.text_key_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            keys = keyList;
            state = 92;
         }
         case 92:
            assertCacheIsReady();

            if (out.add(stats(getHeader(), keys))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // mg reads a key, then the remaining tokens as a list of flags.
         case 93: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 94;
         }
         case 94: {

            int pos = buf.readerIndex();
            textList = TextIntrinsics.text_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            varargs = textList;
            state = 95;
         }
         case 95:
            assertCacheIsReady();

            if (out.add(mg(getHeader(), key, varargs))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // ms reads a key, the value size and a list of flags, then the value, using the same
         // size-dependent branch as the storage chains.
         case 96: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 97;
         }
         case 97: {

            int pos = buf.readerIndex();
            intNumber = TextIntrinsics.int_number(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            valueSize = intNumber;
            state = 98;
         }
         case 98: {

            int pos = buf.readerIndex();
            textList = TextIntrinsics.text_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            varargs = textList;
            state = 99;
         }
         case 99:
            // As in set, a positive size reads the value in state 101; otherwise the value is
            // empty and the terminator is read next.
            if (valueSize > 0) {
               state = 101;
               return true;
            }

            value = Util.EMPTY_BYTE_ARRAY;
            state = 100;
         case 100: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 102;
            return true;
         }
         case 101: {

            int pos = buf.readerIndex();
            valueBytes = TextIntrinsics.fixedArray(buf, valueSize, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            value = valueBytes;
            state = 100;
            return true;
         }
         case 102:
            assertCacheIsReady();

            // The flags list and the value are passed to ms together with the key.
            if (out.add(ms(getHeader(), key, value, varargs))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // md reads a key and a list of flags, with no value.
         case 103: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 104;
         }
         case 104: {

            int pos = buf.readerIndex();
            textList = TextIntrinsics.text_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            varargs = textList;
            state = 105;
         }
         case 105:
            assertCacheIsReady();

            if (out.add(md(getHeader(), key, varargs))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // ma reads a key and a list of flags, with no value.
         case 106: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 107;
         }
         case 107: {

            int pos = buf.readerIndex();
            textList = TextIntrinsics.text_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            varargs = textList;
            state = 108;
         }
         case 108:
            assertCacheIsReady();

            if (out.add(ma(getHeader(), key, varargs))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // mn takes no arguments, only the line end.
         case 109: {

            int pos = buf.readerIndex();
            shortToken = TextIntrinsics.short_(buf);
            if (buf.readerIndex() == pos) {
               return false;
            }
            eol = shortToken;
            state = 110;
         }
         case 110:
            assertCacheIsReady();

            if (out.add(mn(getHeader()))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // me reads a key and a list of flags, the same as md.
         case 111: {

            int pos = buf.readerIndex();
            textKey = TextIntrinsics.text_key(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            key = textKey;
            state = 112;
         }
         case 112: {

            int pos = buf.readerIndex();
            textList = TextIntrinsics.text_list(buf, reader, bytesAvailable(buf, requestBytes));
            if (buf.readerIndex() == pos) {
               return false;
            }
            varargs = textList;
            state = 113;
         }
         case 113:
            assertCacheIsReady();

            if (out.add(me(getHeader(), key, varargs))) {
               state = 0;


               return false;
            }
            state = 0;

            return true;
         // Returns true without changing state.
         default:
            return true;

      }
   }

   /**
    * Reports a dead-end error through exceptionCaught only the first time it happens, then always
    * returns to state 0.
    */
   private void deadEnd() {
      if (!deadEnd) {
         exceptionCaught(getHeader(), new IllegalStateException("Dead end processing request"));
         deadEnd = true;
      }
      state = 0;
   }

   /**
    * Resets parsing after a failure. A too-long request closes the channel; every other error is
    * reported through exceptionCaught with the current header.
    */
   private void exceptionally(ChannelHandlerContext ctx, Throwable t) throws Exception {
      // Once closing is set, later errors are dropped and state is kept as it is.
      if (closing) {
         return;
      }

      // Resetting to state 0 makes the next decode call start a fresh request and clear the failed
      // request's fields.
      state = 0;

      // A too-long frame is not reported as a request error. The request size is logged, and the
      // stack trace is logged only at trace level.
      if (t instanceof TooLongFrameException) {
         log.requestTooLarge(ctx.channel(), maxContentLength, requestBytes);
         if (log.isTraceEnabled()) {
            log.trace("Request too large", t);
         }
         // Setting closing before closing the channel makes any error raised afterwards return
         // early above.
         closing = true;
         ctx.close();
         return;
      }

      // The header is built from the fields of the failed request, so access logs can show its key
      // and command.
      exceptionCaught(getHeader(), t);
   }

   /**
    * Clears every per-request field, including scratch fields, so values parsed for one request
    * are never seen by the next.
    */
   private void reset() {
      // The byte count restarts at zero with each new request; decode's finally block then adds
      // that call's consumed bytes.
      requestBytes = 0;

      parseUnsignedInt = 0;


      exptime = 0;

      textKey = null;

      flags = 0;

      token = null;

      valueBytes = null;

      intNumber = 0;

      text = null;

      command = null;

      keyList = null;

      // Clearing key matters for commands that never set it, such as get and stats, because
      // getHeader reads it.
      key = null;

      shortToken = 0;

      keys = null;

      eowc = false;

      longNumber = 0L;

      readBuf = 0;

      casUnique = 0L;

      parseLong = 0L;

      consumeLine = false;

      commandName = null;

      valueSize = 0;

      value = null;

      eol = 0;

      delta = null;

      noreply = false;

      varargs = null;

      textList = null;

      readByteList = null;

   }

   /**
    * Exposes the running byte count of the current request.
    */
   public int requestBytes() {
      return requestBytes;
   }

   /**
    * Maps the parsed command to the first state of its argument chain. Adding a command needs a
    * case here and a matching chain in the group switches, whose state numbers must not clash.
    */
   private boolean stateForCommand() throws Exception {
      switch (commandName) {
         case set:
            state = 5;
            return true;
         case add:
            state = 14;
            return true;
         case replace:
            state = 23;
            return true;
         case delete:
            state = 32;
            return true;
         case append:
            state = 35;
            return true;
         case prepend:
            state = 44;
            return true;
         case cas:
            state = 53;
            return true;
         case get:
            state = 63;
            return true;
         case gets:
            state = 65;
            return true;
         case incr:
            state = 67;
            return true;
         case decr:
            state = 71;
            return true;
         case touch:
            state = 75;
            return true;
         case gat:
            state = 79;
            return true;
         case gats:
            state = 82;
            return true;
         case flush_all:
            state = 85;
            return true;
         case version:
            state = 87;
            return true;
         case quit:
            state = 89;
            return true;
         case stats:
            state = 91;
            return true;
         case mg:
            state = 93;
            return true;
         case ms:
            state = 96;
            return true;
         case md:
            state = 103;
            return true;
         case ma:
            state = 106;
            return true;
         case mn:
            state = 109;
            return true;
         case me:
            state = 111;
            return true;
         // Commands without a chain throw here; decode catches the exception and exceptionally
         // reports it and resets state to 0.
         default:
            throw new IllegalArgumentException("Unknown command " + commandName);
      }
   }
}
