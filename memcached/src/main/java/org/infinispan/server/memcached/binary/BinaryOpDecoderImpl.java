/*
 * Turns the bytes of memcached binary requests in a Netty buffer into command results added to the
 * decoder output list, one request after another. decode repeatedly calls dispatchState, which
 * picks one of four handler methods by state number; the handlers read the 24-byte header field by
 * field, then stateForOpCode sends control into the chain for the opcode, which reads extras, key
 * and value as that command needs. A chain runs mc_preCommand when a header was acquired, then
 * calls the inherited command method, such as get or set, and adds its result to out. All progress
 * lives in instance fields shared across calls, so calls must arrive in stream order; reset clears
 * them at state 0 and exceptionally returns state to 0 after a failure.
 */
package org.infinispan.server.memcached.binary;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.TooLongFrameException;

import java.time.Instant;
import java.util.List;

import javax.security.auth.Subject;

import org.infinispan.commons.util.Util;
import org.infinispan.server.memcached.MemcachedServer;

/**
 * Resumable decoder for the memcached binary protocol. All parse progress is kept in fields, so a
 * request split across several network reads continues where the last call stopped. Each request
 * walks a chain of numbered states that starts at STATE_PARSE_REQUEST. A read step that consumes
 * nothing returns false and leaves state unchanged, so the next call retries the same read once
 * more bytes arrive.
 */
public class BinaryOpDecoderImpl extends BinaryOpDecoder {

    /**
     * Current step of the state machine; the values used run from 0 to 230. Since dispatchState
     * routes by blocks of 64, a chain can move into the next handler's block only by setting state
     * and returning true, never by falling through.
     */
    private int state;
    /**
     * Bytes counted for the request being parsed. reset() zeroes it at the start of each request,
     * and decode adds to it in its finally block. Key and value reads pass it to bytesAvailable,
     * and exceptionally logs it when a request is too large.
     */
    private int requestBytes;
    /**
     * First request byte, copied from mc_byte in state 2, compared with the request magic in state
     * 4, and quoted in the message that state 6 throws when it does not match.
     */
    private byte mc_magic;
    /**
     * Scratch slot for single-byte reads. Each read lands here first and is copied into its named
     * field only after the reader index has moved, so a read that found no byte never overwrites a
     * field. mc_short, mc_int, mc_long and mc_fixedArray play the same role for their widths.
     */
    private byte mc_byte;
    /**
     * Entry state of every request. Each command step, exceptionally and deadEnd put state back
     * here, and its case calls reset before any byte of the next request is read, so no field
     * value from the previous request carries over.
     */
    private static final int STATE_PARSE_REQUEST = 0x0000;
    /**
     * Second step of each request; its case records the reader index in posBefore before the magic
     * byte is consumed, then moves on to the byte read in state 2.
     */
    private static final int STATE_MAGIC_BYTE_PARSING = 0x0001;
    /**
     * Guard for deadEnd(): while it is true, a further dead end only restarts parsing without
     * reporting again. State 4 sets it back to false once a request with a valid magic byte
     * starts.
     */
    private boolean deadEnd = false;

// Attributes

    private byte mc_dataType;
    /**
     * Opaque value from header bytes 12 to 15, read in state 13 and handed to the header by
     * updateHeaderParameters; reset returns it to 0 for each request.
     */
    private int mc_opaque;
    /**
     * Read only by stateForOpCode, both for its switch and for the message of the
     * IllegalArgumentException thrown for an opcode without a chain.
     */
    private BinaryCommand mc_op;
    /**
     * Extras for SET, ADD and REPLACE and their quiet variants are 4 bytes of flags followed by 4
     * bytes of expiration. The expiration is read only when mc_extrasLength is positive; otherwise
     * it stays 0.
     */
    private int mc_expiration;
    /**
     * Null from reset until state 14 acquires it after the last fixed header field, then passed to
     * every command of the request and to exceptionCaught when a later step fails.
     */
    private BinaryHeader mc_header;
    /**
     * Client flags, the first 4 extras bytes of the SET, ADD and REPLACE chains and their quiet
     * variants, read at the first state of each of those chains; every other chain leaves the 0
     * set by reset.
     */
    private int mc_flags;
    /**
     * CAS from header bytes 16 to 23, the last fixed header field; no command receives it as an
     * argument, it reaches the header only through updateHeaderParameters.
     */
    private long mc_cas;
    private byte[] mc_fixedArray;
    /**
     * Key for the request: null after reset, Util.EMPTY_BYTE_ARRAY when mc_keyLength is not
     * positive, otherwise the array from the key read. The NO_OP, VERSION, QUIT, FLUSH and
     * VERBOSITY chains and the quiet variants among them never set it.
     */
    private byte[] mc_key;
    private short mc_short;
    /**
     * Receives the return of mc_preCommand() or the 0 stored by the null-header steps; each chain
     * goes on to its command step with either value.
     */
    private int mc_preCommand;
    /**
     * Bytes left for the value after extras and key, worked out in state 14. It can be zero or
     * negative, for example a 10-byte body with an 8-byte key and 8 bytes of extras gives -6, and
     * every value step then takes an empty array instead of reading.
     */
    private int mc_valueLength;
    private long mc_long;
    private short mc_vbucketId;
    /**
     * Length of extras, key and value together, from header bytes 8 to 11; its only use is working
     * out mc_valueLength in state 14.
     */
    private int mc_totalBodyLength;
    private int mc_int;
    /**
     * Level read as the single 4-byte extra of VERBOSITY in state 184 and passed to verbosityLevel
     * in state 185.
     */
    private int mc_verbosity;
    /**
     * Opcode stored into the header by updateHeaderParameters; mc_op carries the same value for
     * choosing the chain.
     */
    private BinaryCommand mc_opCode;
    /**
     * Initial value, bytes 8 to 15 of the INCREMENT and DECREMENT extras and of their quiet
     * variants, passed unchanged to increment.
     */
    private long mc_initial;
    /**
     * Key length from header bytes 2 and 3, kept in a signed short, so a wire value of 32768 or
     * more is negative and the key steps treat it like zero, taking an empty key.
     */
    private short mc_keyLength;
    /**
     * Amount from the first 8 extras bytes of the INCREMENT and DECREMENT chains; the DECREMENT
     * and DECREMENTQ command steps pass it negated.
     */
    private long mc_delta;
    /**
     * Value for the SET, ADD, REPLACE, APPEND and PREPEND chains and their quiet variants: null
     * after reset, empty when mc_valueLength is not positive, otherwise the array from the value
     * read.
     */
    private byte[] mc_value;
    /**
     * Extras length from header byte 4, a signed byte. The chains test only whether it is
     * positive, which decides whether the 4-byte expiration is read; flags, delta and initial are
     * read whatever its value.
     */
    private byte mc_extrasLength;

    /**
     * Hands the server and the subject used for cache access to the superclass. state starts at
     * its default of 0, so the first decode call goes through reset before reading.
     */
    public BinaryOpDecoderImpl(MemcachedServer server, Subject cacheSubject) {
        super(server, cacheSubject);
    }

    /**
     * Delegates with the ANONYMOUS subject for callers that supply no subject.
     */
    public BinaryOpDecoderImpl(MemcachedServer server) {
        this(server, ANONYMOUS);
    }

    /**
     * Refreshes the reused header with this request's start time, byte count, principal, key,
     * opcode, opaque and CAS. Chains call it after the key is settled so the header carries the
     * key. NO_OP and VERSION read no key, so they pass the null that reset() left in mc_key.
     */
    private void updateHeaderParameters() {
        // Fetches the header through acquireHeader rather than reading mc_header, and fills it
        // from the fixed header fields plus mc_key, so the key must be settled before this runs.
        acquireHeader()
                .replace(requestStart, requestBytes, principalName, mc_key, mc_opCode, mc_opaque, mc_cas);
    }

    /**
     * Runs before the command of every chain that reaches it. The header is refreshed first, so
     * if the readiness check throws, the failure travels through decode's catch to exceptionally
     * and is answered with this request's opcode and opaque. The returned 0 is only stored in
     * mc_preCommand.
     */
    private int mc_preCommand() {
        updateHeaderParameters();
        assertCacheIsReady();
        return 0;
    }

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        // Reader index at entry. The finally block subtracts it to count what this call consumed:
        // entering at 100 and stopping at 124 after a bare 24-byte header adds 24 to requestBytes.
        int pos = buffer.readerIndex();
        try {
            // With auto read off, nothing is consumed, and the buffered bytes stay in place for a
            // later call.
            if (!ctx.channel().config().isAutoRead()) {
                // the channel is already non-readable => do nothing
                // we will be called back later again as soon as netty switches the channel to readable
                log.tracef("Auto read was disabled, not reading next bytes yet");
                return;
            }
            log.tracef("Auto read was enabled, reading next bytes");

            while(dispatchState(ctx, buffer, out));
        } catch (Throwable t) {
            // Any failure, including an Error, goes to exceptionally, which resets the state.
            exceptionally(ctx, t);
        } finally {
            // Runs on every exit path, so bytes consumed by a call that stopped to wait for data,
            // or that threw, are still counted.
            requestBytes += buffer.readerIndex() - pos;
        }
    }

    // States are split into blocks of 64 per handler method
    private boolean dispatchState(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        // state >> 6 divides by 64. State 150 gives 2 and goes to handleStates128To191, and state
        // 230 gives 3. A state of 256 or more throws IllegalStateException, which decode passes to
        // exceptionally.
        switch (state >> 6) {
            // Handlers return false to end decode's loop, either when a read found too few bytes
            // or after a command result was added to out, and true to go round again on the new
            // state.
            case 0: return handleStates0To63(ctx, buffer, out);
            case 1: return handleStates64To127(ctx, buffer, out);
            case 2: return handleStates128To191(ctx, buffer, out);
            case 3: return handleStates192To255(ctx, buffer, out);
        }
        throw new IllegalStateException();
    }

    /**
     * Handles header parsing in states 0 to 15 and the chains for GET through ADD. Cases without a
     * return fall through on purpose, so successive fields are read in one pass when their bytes
     * are present.
     */
    private boolean handleStates0To63(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        // A case that ends with a state assignment and return true hands control back to decode's
        // loop, which dispatches the new state, possibly into another handler method.
        switch (state) {
            case STATE_PARSE_REQUEST:
                // Parse request initializes decoder and always enqueues a new request
                reset();
                state = STATE_MAGIC_BYTE_PARSING;
            case STATE_MAGIC_BYTE_PARSING:
                // Taken before the magic byte, so posBefore marks where this request starts in the
                // buffer.
                posBefore = buffer.readerIndex();
                state = 2;
            case 2: {
                // When no byte is buffered, this returns false with state still 2, so the magic
                // byte is retried on the next call and requestStart below is not taken too early.
                int pos = buffer.readerIndex();
                mc_byte = BinaryIntrinsics.byte_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_magic = mc_byte;
                state = 3;
            }
            case 3:
                // The timestamp is taken only when access logging is on, and only after the first
                // byte of the request has arrived, so idle time between requests is not counted.
                if (accessLogging) {
                    requestStart = Instant.now();
                }
                state = 4;
            case 4:
                // 0x80 is the request magic of the memcached binary protocol. Any other first byte
                // goes to state 6, which throws and ends the request through exceptionally.
                if (mc_magic != (byte) 0x80) {
                    state = 6;
                    return true;
                }
                // Clears the dead-end guard for the new request, so deadEnd() may report once
                // more.
                deadEnd = false;
                // The remaining header fields, states 7 to 14, are then read by falling through in
                // one pass as long as bytes are buffered; a shortfall returns false at the missing
                // field, and that field is read again on the next call.
                state = 7;
                return true;
            // Logs the header acquired in state 14, then moves on to state 15, which selects the
            // chain for the opcode.
            case 5:
                if (log.isTraceEnabled()) {
                    log.tracef("Parsed header: %s", mc_header);
                }
                state = 15;
                return true;
            case 6:
                // Thrown inside decode's try, so exceptionally resets state to 0 and, unless the
                // channel is closing, reports with mc_header, which is still null here because the
                // header is acquired only in state 14.
                throw new IllegalStateException("Error reading magic byte or message id: " + mc_magic);
            // The rest of the 24-byte request header follows in wire order: opcode 1, key length
            // 2, extras length 1, data type 1, vbucket 2, total body length 4, opaque 4, CAS 8.
            // With the magic byte that is 1 + 1 + 2 + 1 + 1 + 2 + 4 + 4 + 8 = 24.
            case 7: {
                int pos = buffer.readerIndex();
                // Reads the opcode byte as a BinaryCommand; as with every read here, an unmoved
                // reader index means the byte had not arrived yet.
                mc_opCode = BinaryIntrinsics.opCode(buffer);
                if (buffer.readerIndex() == pos) return false;
                // mc_op and mc_opCode hold the same value; stateForOpCode switches on mc_op.
                mc_op = mc_opCode;
                state = 8;
            }
            case 8: {
                int pos = buffer.readerIndex();
                mc_short = BinaryIntrinsics.short_(buffer);
                if (buffer.readerIndex() == pos) return false;
                // Signed value; the mc_keyLength field comment covers what lengths of 32768 or
                // more become.
                mc_keyLength = mc_short;
                state = 9;
            }
            case 9: {
                int pos = buffer.readerIndex();
                mc_byte = BinaryIntrinsics.byte_(buffer);
                if (buffer.readerIndex() == pos) return false;
                // Stored now because it feeds both the value length in state 14 and the expiration
                // decision later in each chain.
                mc_extrasLength = mc_byte;
                state = 10;
            }
            case 10: {
                int pos = buffer.readerIndex();
                mc_byte = BinaryIntrinsics.byte_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_dataType = mc_byte;
                state = 11;
            }
            case 11: {
                int pos = buffer.readerIndex();
                mc_short = BinaryIntrinsics.short_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_vbucketId = mc_short;
                state = 12;
            }
            case 12: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_totalBodyLength = mc_int;
                state = 13;
            }
            case 13: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_opaque = mc_int;
                state = 14;
            }
            case 14: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                // With the CAS read, all 24 header bytes are consumed and only the body remains.
                mc_cas = mc_long;
                // The body is extras, then key, then value, so the value length is whatever
                // remains. Example: a total body of 20, a key of 7 and extras of 8 leave a value
                // of 5 bytes.
                mc_valueLength = mc_totalBodyLength - mc_keyLength - mc_extrasLength;
                // The header is acquired only once the fixed header is complete. The later null
                // checks test this value, and a null sends every chain to a step that sets
                // mc_preCommand to 0 and skips both the cache check and the header update.
                mc_header = acquireHeader();
                // State 5 only traces the header and moves to 15, so the header is logged before
                // any body byte is read.
                state = 5;
                return true;
            }
            case 15:
                // Each opcode has its own chain. stateForOpCode lists the entry state of each one.
                return stateForOpCode();
            // GET with a 3-byte key and no extras has a total body of 3 and mc_valueLength 0, and
            // runs 16, 18 for the key read, 17, then 19; with key length 0 it runs 16, 17, 19 and
            // reads no body at all.
            case 16:
                // A zero key length yields an empty array rather than leaving the null from
                // reset(), so the command always receives an array.
                if (mc_keyLength > 0) {
                    // A key is present, so state 18 reads it and then rejoins 17; the empty-key
                    // path reaches 17 by falling through.
                    state = 18;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 17;
            case 17:
                // Reached only once the key is settled, so mc_preCommand() records it in the
                // header.
                if (mc_header == null) {
                    state = 20;
                    return true;
                }
                // If the readiness check throws here, state 19 is never reached and no GET result
                // is produced; exceptionally returns state to 0 instead.
                mc_preCommand = mc_preCommand();
                state = 19;
                return true;
            case 18: {
                int pos = buffer.readerIndex();
            // Reads mc_keyLength bytes, bounded through bytesAvailable by the bytes already
            // counted. When the reader index did not move, false is returned and state 18 retries
            // the read on the next call.
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                // Both key paths meet at 17, so the header refresh and readiness check run once
                // per request.
                state = 17;
                return true;
            }
            case 19:
                // When out.add returns true, the loop ends after this one command. Either way
                // state goes back to 0, so the next step begins a fresh request. The last argument
                // is false for GET and GETK and true for their quiet variants.
                if (out.add(get(mc_header, mc_key, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 20:
                // The null-header path stores 0 and goes to the same command step without
                // refreshing the header or checking the cache; each chain with a readiness step
                // has a matching step like this one.
                mc_preCommand = 0;
                state = 19;
                return true;
            // GETQ chain, states 21 to 25, mirrors the GET chain of 16 to 20 step for step; only
            // the quiet argument of its command step differs.
            case 21:
                if (mc_keyLength > 0) {
                    state = 23;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 22;
            case 22:
                if (mc_header == null) {
                    state = 25;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 24;
                return true;
            case 23: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 22;
                return true;
            }
            case 24:
                // The quiet flag is only passed on to get; decoding of GETQ is otherwise the same
                // as GET.
                if (out.add(get(mc_header, mc_key, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 25:
                mc_preCommand = 0;
                state = 24;
                return true;
            // GETK chain, states 26 to 30, with the same steps as GET.
            case 26:
                if (mc_keyLength > 0) {
                    state = 28;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 27;
            case 27:
                if (mc_header == null) {
                    state = 30;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 29;
                return true;
            case 28: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 27;
                return true;
            }
            case 29:
                if (out.add(get(mc_header, mc_key, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 30:
                mc_preCommand = 0;
                state = 29;
                return true;
            // GETKQ chain, states 31 to 35, with the same steps as GETQ.
            case 31:
                if (mc_keyLength > 0) {
                    state = 33;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 32;
            case 32:
                if (mc_header == null) {
                    state = 35;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 34;
                return true;
            case 33: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 32;
                return true;
            }
            case 34:
                if (out.add(get(mc_header, mc_key, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 35:
                mc_preCommand = 0;
                state = 34;
                return true;
            // SET chain, states 36 to 45. Example: extras 8, key 5, value 10, total body 23, so
            // mc_valueLength is 23 - 5 - 8 = 10; the chain runs 36 for flags, 37, 39 for
            // expiration, 38, 41 for the key, 40, 43 for the value, 42, then 44 when the header
            // was acquired.
            case 36: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_flags = mc_int;
                state = 37;
            }
            case 37:
                // Any positive extras length leads to the expiration read; since the flags were
                // already read, the usual 8-byte extras are consumed as flags then expiration.
                if (mc_extrasLength > 0) {
                    state = 39;
                    return true;
                }
                mc_expiration = 0;
                state = 38;
            case 38:
                if (mc_keyLength > 0) {
                    state = 41;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 40;
                // Returns instead of falling through, because the next label is the expiration
                // read of state 39, which must not run on this path.
                return true;
            case 39: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                // After the expiration the chain rejoins state 38 for the key.
                state = 38;
                return true;
            }
            // The value follows the key on the wire. A length that is not positive gives an empty
            // array rather than null.
            case 40:
                if (mc_valueLength > 0) {
                    state = 43;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 42;
                // Returns because the label after this one is the key read of state 41; state 42
                // is reached through dispatchState.
                return true;
            case 41: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                // State 40 decides next between an empty value and a buffer read.
                state = 40;
                return true;
            }
            // The cache check and header update happen only after both key and value have been
            // read, so a readiness failure surfaces only once the whole body has been consumed.
            case 42:
                if (mc_header == null) {
                    state = 45;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 44;
                return true;
            case 43: {
                int pos = buffer.readerIndex();
            // Same retry rule as the key read, applied to mc_valueLength bytes.
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 42;
                return true;
            }
            case 44:
                // SET and SETQ share one chain shape. This step passes false, and state 54 passes
                // true for SETQ.
                if (out.add(set(mc_header, mc_key, mc_value, mc_flags, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 45:
                mc_preCommand = 0;
                state = 44;
                return true;
            // SETQ chain, states 46 to 55, reads the same fields in the same order as SET.
            case 46: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_flags = mc_int;
                state = 47;
            }
            case 47:
                if (mc_extrasLength > 0) {
                    state = 49;
                    return true;
                }
                mc_expiration = 0;
                state = 48;
            case 48:
                if (mc_keyLength > 0) {
                    state = 51;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 50;
                return true;
            case 49: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 48;
                return true;
            }
            case 50:
                if (mc_valueLength > 0) {
                    state = 53;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 52;
                return true;
            case 51: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 50;
                return true;
            }
            case 52:
                if (mc_header == null) {
                    state = 55;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 54;
                return true;
            case 53: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 52;
                return true;
            }
            case 54:
                if (out.add(set(mc_header, mc_key, mc_value, mc_flags, mc_expiration, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 55:
                mc_preCommand = 0;
                state = 54;
                return true;
            // ADD chain, states 56 to 65, with SET's field layout; it calls add instead of set.
            case 56: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_flags = mc_int;
                state = 57;
            }
            case 57:
                if (mc_extrasLength > 0) {
                    state = 59;
                    return true;
                }
                mc_expiration = 0;
                state = 58;
            case 58:
                if (mc_keyLength > 0) {
                    state = 61;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 60;
                return true;
            case 59: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 58;
                return true;
            }
            case 60:
                if (mc_valueLength > 0) {
                    state = 63;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 62;
                return true;
            case 61: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 60;
                return true;
            }
            case 62:
                // Both outcomes leave this block, since 64 and 65 are handled by
                // handleStates64To127.
                if (mc_header == null) {
                    state = 65;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                // The ADD command step is state 64, which lives in the next handler block. Setting
                // the state and returning true lets dispatchState route there on the next loop
                // turn.
                state = 64;
                return true;
            case 63: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 62;
                return true;
            }
        }
        return true;
    }

    /**
     * Holds the last ADD steps, the ADDQ, REPLACE, REPLACEQ, DELETE, DELETEQ, INCREMENT and
     * INCREMENTQ chains, and the first DECREMENT steps; fall-through and return rules match the
     * first block.
     */
    private boolean handleStates64To127(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        switch (state) {
            case 64:
                // false here for ADD; the ADDQ step at 74 passes true.
                if (out.add(add(mc_header, mc_key, mc_value, mc_flags, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 65:
                mc_preCommand = 0;
                state = 64;
                return true;
            // ADDQ chain, states 66 to 75, same layout as ADD.
            case 66: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_flags = mc_int;
                state = 67;
            }
            case 67:
                if (mc_extrasLength > 0) {
                    state = 69;
                    return true;
                }
                mc_expiration = 0;
                state = 68;
            case 68:
                if (mc_keyLength > 0) {
                    state = 71;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 70;
                return true;
            case 69: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 68;
                return true;
            }
            case 70:
                if (mc_valueLength > 0) {
                    state = 73;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 72;
                return true;
            case 71: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 70;
                return true;
            }
            case 72:
                if (mc_header == null) {
                    state = 75;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 74;
                return true;
            case 73: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 72;
                return true;
            }
            case 74:
                if (out.add(add(mc_header, mc_key, mc_value, mc_flags, mc_expiration, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 75:
                mc_preCommand = 0;
                state = 74;
                return true;
            // REPLACE chain, states 76 to 85, same layout as SET; replace gets flags and
            // expiration along with the key and value.
            case 76: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_flags = mc_int;
                state = 77;
            }
            case 77:
                if (mc_extrasLength > 0) {
                    state = 79;
                    return true;
                }
                mc_expiration = 0;
                state = 78;
            case 78:
                if (mc_keyLength > 0) {
                    state = 81;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 80;
                return true;
            case 79: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 78;
                return true;
            }
            case 80:
                if (mc_valueLength > 0) {
                    state = 83;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 82;
                return true;
            case 81: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 80;
                return true;
            }
            case 82:
                if (mc_header == null) {
                    state = 85;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 84;
                return true;
            case 83: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 82;
                return true;
            }
            case 84:
                if (out.add(replace(mc_header, mc_key, mc_value, mc_flags, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 85:
                mc_preCommand = 0;
                state = 84;
                return true;
            // REPLACEQ chain, states 86 to 95, same layout as REPLACE.
            case 86: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_flags = mc_int;
                state = 87;
            }
            case 87:
                if (mc_extrasLength > 0) {
                    state = 89;
                    return true;
                }
                mc_expiration = 0;
                state = 88;
            case 88:
                if (mc_keyLength > 0) {
                    state = 91;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 90;
                return true;
            case 89: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 88;
                return true;
            }
            case 90:
                if (mc_valueLength > 0) {
                    state = 93;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 92;
                return true;
            case 91: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 90;
                return true;
            }
            case 92:
                if (mc_header == null) {
                    state = 95;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 94;
                return true;
            case 93: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 92;
                return true;
            }
            case 94:
                if (out.add(replace(mc_header, mc_key, mc_value, mc_flags, mc_expiration, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 95:
                mc_preCommand = 0;
                state = 94;
                return true;
            // DELETE chain, states 96 to 100. No extras are read, so the key is taken from the
            // bytes right after the header.
            case 96:
                if (mc_keyLength > 0) {
                    state = 98;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 97;
            case 97:
                if (mc_header == null) {
                    state = 100;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 99;
                return true;
            case 98: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 97;
                return true;
            }
            case 99:
                // delete gets only the header and key, with false for the non-quiet opcode.
                if (out.add(delete(mc_header, mc_key, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 100:
                mc_preCommand = 0;
                state = 99;
                return true;
            // DELETEQ chain, states 101 to 105, mirrors DELETE and passes true at state 104.
            case 101:
                if (mc_keyLength > 0) {
                    state = 103;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 102;
            case 102:
                if (mc_header == null) {
                    state = 105;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 104;
                return true;
            case 103: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 102;
                return true;
            }
            case 104:
                if (out.add(delete(mc_header, mc_key, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 105:
                mc_preCommand = 0;
                state = 104;
                return true;
            // INCREMENT chain, states 106 to 114. Its extras are read in the order delta of 8
            // bytes, initial of 8 bytes, then expiration of 4 bytes when the extras length is
            // positive.
            case 106: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_delta = mc_long;
                state = 107;
            }
            case 107: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_initial = mc_long;
                state = 108;
            }
            case 108:
                // With the usual 20-byte extras, the 16 bytes of delta and initial are already
                // consumed here and the positive length sends the chain to the 4-byte expiration
                // read in state 110.
                if (mc_extrasLength > 0) {
                    state = 110;
                    return true;
                }
                mc_expiration = 0;
                state = 109;
            case 109:
                if (mc_keyLength > 0) {
                    state = 112;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 111;
                // Returns because the next label is the expiration read, which this path skips.
                return true;
            case 110: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 109;
                return true;
            }
            case 111:
                if (mc_header == null) {
                    state = 114;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 113;
                return true;
            case 112: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 111;
                return true;
            }
            case 113:
                // increment gets delta, initial and expiration; false marks the non-quiet
                // INCREMENT.
                if (out.add(increment(mc_header, mc_key, mc_delta, mc_initial, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 114:
                mc_preCommand = 0;
                state = 113;
                return true;
            // INCREMENTQ chain, states 115 to 123, with the same reads as INCREMENT.
            case 115: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_delta = mc_long;
                state = 116;
            }
            case 116: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_initial = mc_long;
                state = 117;
            }
            case 117:
                if (mc_extrasLength > 0) {
                    state = 119;
                    return true;
                }
                mc_expiration = 0;
                state = 118;
            case 118:
                if (mc_keyLength > 0) {
                    state = 121;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 120;
                return true;
            case 119: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 118;
                return true;
            }
            case 120:
                if (mc_header == null) {
                    state = 123;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 122;
                return true;
            case 121: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 120;
                return true;
            }
            case 122:
                if (out.add(increment(mc_header, mc_key, mc_delta, mc_initial, mc_expiration, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 123:
                mc_preCommand = 0;
                state = 122;
                return true;
            // DECREMENT chain, starting at 124 and ending at 132 in the next block; its reads
            // match INCREMENT.
            case 124: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_delta = mc_long;
                state = 125;
            }
            case 125: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_initial = mc_long;
                state = 126;
            }
            case 126:
                if (mc_extrasLength > 0) {
                    // The expiration read is state 128, the first state of the next block, so this
                    // returns rather than falling through.
                    state = 128;
                    return true;
                }
                mc_expiration = 0;
                state = 127;
            case 127:
                if (mc_keyLength > 0) {
                    // The DECREMENT key read is state 130 in the next block, so this step returns
                    // true instead of falling through.
                    state = 130;
                    return true;
                }
                // The empty-key path goes to 129, also in the next block.
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 129;
                return true;
        }
        return true;
    }

    /**
     * Holds the rest of DECREMENT, then DECREMENTQ, QUIT, QUITQ, FLUSH, FLUSHQ, NO_OP, VERSION,
     * APPEND, APPENDQ, PREPEND, PREPENDQ, VERBOSITY and all of TOUCH but its null-header step.
     */
    private boolean handleStates128To191(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        switch (state) {
            case 128: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                // Goes back to state 127 in the previous block after the expiration is read.
                state = 127;
                return true;
            }
            case 129:
                // DECREMENT's readiness step, reached from 130 after the key read or from 127 for
                // an empty key.
                if (mc_header == null) {
                    state = 132;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 131;
                return true;
            case 130: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                // Key read done, rejoins the readiness step at 129.
                state = 129;
                return true;
            }
            case 131:
                // Decrement reuses increment with the delta negated, so a delta of 5 is passed as
                // -5.
                if (out.add(increment(mc_header, mc_key, -mc_delta, mc_initial, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 132:
                mc_preCommand = 0;
                state = 131;
                return true;
            // DECREMENTQ chain, states 133 to 141, with the same reads as DECREMENT.
            case 133: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_delta = mc_long;
                state = 134;
            }
            case 134: {
                int pos = buffer.readerIndex();
                mc_long = BinaryIntrinsics.long_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_initial = mc_long;
                state = 135;
            }
            case 135:
                if (mc_extrasLength > 0) {
                    state = 137;
                    return true;
                }
                mc_expiration = 0;
                state = 136;
            case 136:
                if (mc_keyLength > 0) {
                    state = 139;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 138;
                return true;
            case 137: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 136;
                return true;
            }
            case 138:
                if (mc_header == null) {
                    state = 141;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 140;
                return true;
            case 139: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 138;
                return true;
            }
            case 140:
                // Negated delta as in DECREMENT, with true for the quiet variant.
                if (out.add(increment(mc_header, mc_key, -mc_delta, mc_initial, mc_expiration, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 141:
                mc_preCommand = 0;
                state = 140;
                return true;
            case 142:
                // QUIT reads no key or extras and skips the cache check and the header refresh.
                if (out.add(quit(mc_header, false))) {
                    // Ends this decode pass when the add succeeds, like the other non-quiet
                    // command steps.
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 143:
            {
    // The QUITQ result is not added to out, so nothing is emitted for it and the loop moves
    // straight on to the next request in the buffer.
    quit(mc_header, true);
    state = STATE_PARSE_REQUEST;
    
                return true;
            }
            case 144:
                // FLUSH reads no key; its only body part is the optional 4-byte expiration.
                if (mc_extrasLength > 0) {
                    state = 146;
                    return true;
                }
                mc_expiration = 0;
                state = 145;
            case 145:
                if (mc_header == null) {
                    state = 148;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 147;
                return true;
            case 146: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                // After the expiration, 145 runs the readiness step; FLUSH reads no key, so the
                // header refresh records the null key left by reset.
                state = 145;
                return true;
            }
            case 147:
                // flush gets the header and the expiration, which stays 0 when the request had no
                // extras.
                if (out.add(flush(mc_header, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 148:
                mc_preCommand = 0;
                state = 147;
                return true;
            // FLUSHQ chain, states 149 to 153, reads like FLUSH.
            case 149:
                if (mc_extrasLength > 0) {
                    state = 151;
                    return true;
                }
                mc_expiration = 0;
                state = 150;
            case 150:
                if (mc_header == null) {
                    state = 153;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 152;
                return true;
            case 151: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 150;
                return true;
            }
            case 152:
            {
    // As with QUITQ, the FLUSHQ result is not added to out, and the loop continues.
    flush(mc_header, mc_expiration, true);
    state = STATE_PARSE_REQUEST;
    
                return true;
            }
            case 153:
                mc_preCommand = 0;
                state = 152;
                return true;
            case 154:
            {
    // NO_OP and VERSION skip the cache readiness check and refresh the header directly. mc_key is
    // still null here because no key is read for them.
    updateHeaderParameters();
    // The result goes through out like other commands, which ends this decode pass when the add
    // succeeds.
    if (out.add(noop(mc_header))) {
        state = STATE_PARSE_REQUEST;
        return false;
    }
    state = STATE_PARSE_REQUEST;
    
                return true;
            }
            case 155:
            {
    updateHeaderParameters();
    // version receives only the header; VERSION has no body to read.
    if (out.add(version(mc_header))) {
        state = STATE_PARSE_REQUEST;
        return false;
    }
    state = STATE_PARSE_REQUEST;
    
                return true;
            }
            case 156:
                // APPEND and PREPEND carry no extras. The key comes first, then the value fills
                // the rest of the body.
                if (mc_keyLength > 0) {
                    state = 158;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 157;
            case 157:
                // With zero extras the value is the body minus the key: a 12-byte body with a
                // 4-byte key leaves an 8-byte value, read in state 160.
                if (mc_valueLength > 0) {
                    state = 160;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 159;
                return true;
            case 158: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 157;
                return true;
            }
            case 159:
                if (mc_header == null) {
                    state = 162;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 161;
                return true;
            case 160: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 159;
                return true;
            }
            case 161:
                // append receives the header, key and value, without flags or expiration.
                if (out.add(append(mc_header, mc_key, mc_value, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 162:
                mc_preCommand = 0;
                state = 161;
                return true;
            // APPENDQ chain, states 163 to 169, shaped like APPEND.
            case 163:
                if (mc_keyLength > 0) {
                    state = 165;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 164;
            case 164:
                if (mc_valueLength > 0) {
                    state = 167;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 166;
                return true;
            case 165: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 164;
                return true;
            }
            case 166:
                if (mc_header == null) {
                    state = 169;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 168;
                return true;
            case 167: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 166;
                return true;
            }
            case 168:
                if (out.add(append(mc_header, mc_key, mc_value, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 169:
                mc_preCommand = 0;
                state = 168;
                return true;
            // PREPEND chain, states 170 to 176, shaped like APPEND.
            case 170:
                if (mc_keyLength > 0) {
                    state = 172;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 171;
            case 171:
                if (mc_valueLength > 0) {
                    state = 174;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 173;
                return true;
            case 172: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 171;
                return true;
            }
            case 173:
                if (mc_header == null) {
                    state = 176;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 175;
                return true;
            case 174: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 173;
                return true;
            }
            case 175:
                if (out.add(prepend(mc_header, mc_key, mc_value, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 176:
                mc_preCommand = 0;
                state = 175;
                return true;
            // PREPENDQ chain, states 177 to 183.
            case 177:
                if (mc_keyLength > 0) {
                    state = 179;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 178;
            case 178:
                if (mc_valueLength > 0) {
                    state = 181;
                    return true;
                }
                mc_value = Util.EMPTY_BYTE_ARRAY;
                state = 180;
                return true;
            case 179: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 178;
                return true;
            }
            case 180:
                if (mc_header == null) {
                    state = 183;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 182;
                return true;
            case 181: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_valueLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_value = mc_fixedArray;
                state = 180;
                return true;
            }
            case 182:
                if (out.add(prepend(mc_header, mc_key, mc_value, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 183:
                mc_preCommand = 0;
                state = 182;
                return true;
            case 184: {
                int pos = buffer.readerIndex();
                // VERBOSITY reads its 4-byte extra and emits at once, with no key read, cache
                // check or header refresh.
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_verbosity = mc_int;
                state = 185;
            }
            case 185:
            {
    // Reached by falling through from 184 once the level is read, so read and command happen in
    // the same pass when the 4 bytes are buffered.
    if (out.add(verbosityLevel(mc_header, mc_verbosity))) {
        state = STATE_PARSE_REQUEST;
        return false;
    }
    state = STATE_PARSE_REQUEST;
    
                return true;
            }
            // TOUCH chain, states 186 to 192: optional expiration, then the key, then touch; no
            // value is read.
            case 186:
                if (mc_extrasLength > 0) {
                    state = 188;
                    return true;
                }
                mc_expiration = 0;
                state = 187;
            case 187:
                if (mc_keyLength > 0) {
                    state = 190;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 189;
                return true;
            case 188: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 187;
                return true;
            }
            case 189:
                // A null header leads to state 192, which sits in the next handler block and comes
                // back to 191.
                if (mc_header == null) {
                    state = 192;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 191;
                return true;
            case 190: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 189;
                return true;
            }
            case 191:
                // touch takes no quiet flag; TOUCH has a single chain.
                if (out.add(touch(mc_header, mc_key, mc_expiration))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
        }
        return true;
    }

    /**
     * Holds the TOUCH null-header step and the GAT, GATQ, GATK, GATKQ, STAT and CONFIG_GET chains,
     * ending at state 230.
     */
    private boolean handleStates192To255(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        switch (state) {
            case 192:
                // Null-header path of TOUCH, sending control back to 191 in the previous block.
                mc_preCommand = 0;
                state = 191;
                return true;
            // GAT chain, states 193 to 199: optional expiration, key, then gat.
            case 193:
                if (mc_extrasLength > 0) {
                    state = 195;
                    return true;
                }
                mc_expiration = 0;
                state = 194;
            case 194:
                if (mc_keyLength > 0) {
                    state = 197;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 196;
                return true;
            case 195: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 194;
                return true;
            }
            case 196:
                if (mc_header == null) {
                    state = 199;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 198;
                return true;
            case 197: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 196;
                return true;
            }
            case 198:
                // GAT and GATK have the same shape and both pass false here. GATQ and GATKQ pass
                // true.
                if (out.add(gat(mc_header, mc_key, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 199:
                mc_preCommand = 0;
                state = 198;
                return true;
            // GATQ chain, states 200 to 206, same steps as GAT.
            case 200:
                if (mc_extrasLength > 0) {
                    state = 202;
                    return true;
                }
                mc_expiration = 0;
                state = 201;
            case 201:
                if (mc_keyLength > 0) {
                    state = 204;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 203;
                return true;
            case 202: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 201;
                return true;
            }
            case 203:
                if (mc_header == null) {
                    state = 206;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 205;
                return true;
            case 204: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 203;
                return true;
            }
            case 205:
                if (out.add(gat(mc_header, mc_key, mc_expiration, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 206:
                mc_preCommand = 0;
                state = 205;
                return true;
            // GATK chain, states 207 to 213, decoded exactly like GAT.
            case 207:
                if (mc_extrasLength > 0) {
                    state = 209;
                    return true;
                }
                mc_expiration = 0;
                state = 208;
            case 208:
                if (mc_keyLength > 0) {
                    state = 211;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 210;
                return true;
            case 209: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 208;
                return true;
            }
            case 210:
                if (mc_header == null) {
                    state = 213;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 212;
                return true;
            case 211: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 210;
                return true;
            }
            case 212:
                if (out.add(gat(mc_header, mc_key, mc_expiration, false))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 213:
                mc_preCommand = 0;
                state = 212;
                return true;
            // GATKQ chain, states 214 to 220, decoded exactly like GATQ.
            case 214:
                if (mc_extrasLength > 0) {
                    state = 216;
                    return true;
                }
                mc_expiration = 0;
                state = 215;
            case 215:
                if (mc_keyLength > 0) {
                    state = 218;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 217;
                return true;
            case 216: {
                int pos = buffer.readerIndex();
                mc_int = BinaryIntrinsics.int_(buffer);
                if (buffer.readerIndex() == pos) return false;
                mc_expiration = mc_int;
                state = 215;
                return true;
            }
            case 217:
                if (mc_header == null) {
                    state = 220;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 219;
                return true;
            case 218: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 217;
                return true;
            }
            case 219:
                if (out.add(gat(mc_header, mc_key, mc_expiration, true))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 220:
                mc_preCommand = 0;
                state = 219;
                return true;
            // STAT chain, states 221 to 225: only the optional key is read.
            case 221:
                if (mc_keyLength > 0) {
                    state = 223;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 222;
            case 222:
                if (mc_header == null) {
                    state = 225;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 224;
                return true;
            case 223: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 222;
                return true;
            }
            case 224:
                // STAT and CONFIG_GET take an optional key and no extras, so an absent key reaches
                // the command as an empty array.
                if (out.add(stat(mc_header, mc_key))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 225:
                mc_preCommand = 0;
                state = 224;
                return true;
            // CONFIG_GET chain, states 226 to 230, same shape as STAT.
            case 226:
                if (mc_keyLength > 0) {
                    state = 228;
                    return true;
                }
                mc_key = Util.EMPTY_BYTE_ARRAY;
                state = 227;
            case 227:
                if (mc_header == null) {
                    state = 230;
                    return true;
                }
                mc_preCommand = mc_preCommand();
                state = 229;
                return true;
            case 228: {
                int pos = buffer.readerIndex();
            this.mc_fixedArray = BinaryIntrinsics.fixedArray(buffer, mc_keyLength, bytesAvailable(buffer, requestBytes));
                if (buffer.readerIndex() == pos) return false;
                mc_key = mc_fixedArray;
                state = 227;
                return true;
            }
            case 229:
                // config gets the header and the key, which may be empty.
                if (out.add(config(mc_header, mc_key))) {
                    state = STATE_PARSE_REQUEST;
                    return false;
                }
                state = STATE_PARSE_REQUEST;
                return true;
            case 230:
                mc_preCommand = 0;
                state = 229;
                // 230 is the highest state any step sets; from here control returns to 229.
                return true;
        }
        return true;
    }

    /**
     * Reports a parse dead end through exceptionCaught at most once until the flag is cleared,
     * then returns state to 0 in every case so parsing restarts at the next request.
     */
    private void deadEnd() {
        if (! deadEnd) {
            log.tracef("Invalid state of parsing");
            exceptionCaught(mc_header, new IllegalStateException("Dead end processing request"));
            deadEnd = true;
        }
        state = STATE_PARSE_REQUEST;
    }

    /**
     * After the channel starts closing, further failures are ignored. Otherwise state goes back to
     * 0 first, so a later call starts a fresh request.
     */
    private void exceptionally(ChannelHandlerContext ctx, Throwable t) throws Exception {
        if (closing) {
            return;
        }
        // Reset before logging or closing, so if this returns normally the next decode call starts
        // a new request.
        state = STATE_PARSE_REQUEST;
        // An oversized request is logged with the configured limit and the bytes counted so far.
        // The channel is then closed, and closing makes any later failure return early.
        if (t instanceof TooLongFrameException) {
            // The logged count excludes bytes consumed by the current decode call, since decode's
            // finally adds them only after this method returns.
            log.requestTooLarge(ctx.channel(), maxContentLength, requestBytes);
            if (log.isTraceEnabled()) {
                log.trace("Request too large", t);
            }
            closing = true;
            ctx.close();
        } else {
            log.trace("Parsing error", t);
            // Other failures are reported with the current header. The header is still null when
            // the failure happened before state 14 completed the fixed header.
            exceptionCaught(mc_header, t);
        }
    }

    /**
     * Clears every per-request field. Called only from state 0, it makes the defaults for optional
     * parts hold: an expiration of 0 when there are no extras, and a null key and value until they
     * are read.
     */
    private void reset() {
        // Zeroed at the start of each request; decode's finally then adds the bytes consumed by
        // the call.
        requestBytes = 0;
        mc_dataType = 0;
        mc_opaque = 0;
        mc_op = null;
        mc_expiration = 0;
        // Null until state 14, which the null-header steps and exceptionally's report rely on for
        // requests that fail early.
        mc_header = null;
        mc_flags = 0;
        mc_cas = 0;
        mc_fixedArray = null;
        // Null key and value mean no body part has been read yet; each chain that uses them
        // replaces the null with an array before its command step.
        mc_key = null;
        mc_short = 0;
        mc_preCommand = 0;
        mc_valueLength = 0;
        mc_long = 0;
        mc_vbucketId = 0;
        mc_totalBodyLength = 0;
        mc_int = 0;
        mc_verbosity = 0;
        mc_opCode = null;
        mc_byte = 0;
        mc_initial = 0;
        mc_magic = 0;
        mc_keyLength = 0;
        mc_delta = 0;
        mc_value = null;
        mc_extrasLength = 0;
    }

    /**
     * Bytes counted for the request currently being parsed. The field comment describes when the
     * count is updated and reset.
     */
    public int requestBytes() {
        return requestBytes;
    }

    /**
     * Maps the opcode read in state 7 to the first state of its chain. An opcode with no chain
     * throws IllegalArgumentException, which decode passes to exceptionally.
     */
    private boolean stateForOpCode() throws Exception {
      // Each case sets the first state of a chain and returns true so dispatchState routes it,
      // which matters when the target lies in another block: DECREMENT at 124 goes to
      // handleStates64To127.
      switch (mc_op) {
case GET:
      state=16;
      return true;
// Quiet variants have separate chains rather than a flag field, so each chain's command step
// hardcodes its quiet argument.
case GETQ:
      state=21;
      return true;
case GETK:
      state=26;
      return true;
case GETKQ:
      state=31;
      return true;
case SET:
      state=36;
      return true;
case SETQ:
      state=46;
      return true;
case ADD:
      state=56;
      return true;
case ADDQ:
      state=66;
      return true;
case REPLACE:
      state=76;
      return true;
case REPLACEQ:
      state=86;
      return true;
case DELETE:
      state=96;
      return true;
case DELETEQ:
      state=101;
      return true;
// Increment and decrement chains span 9 states because they read two 8-byte extras before the
// optional expiration.
case INCREMENT:
      state=106;
      return true;
case INCREMENTQ:
      state=115;
      return true;
case DECREMENT:
      state=124;
      return true;
case DECREMENTQ:
      state=133;
      return true;
// QUIT and QUITQ each map to a single state that reads nothing after the header.
case QUIT:
      state=142;
      return true;
case QUITQ:
      state=143;
      return true;
case FLUSH:
      state=144;
      return true;
case FLUSHQ:
      state=149;
      return true;
// NO_OP and VERSION also map to single-state chains with no body reads.
case NO_OP:
      state=154;
      return true;
case VERSION:
      state=155;
      return true;
case APPEND:
      state=156;
      return true;
case APPENDQ:
      state=163;
      return true;
case PREPEND:
      state=170;
      return true;
case PREPENDQ:
      state=177;
      return true;
// VERBOSITY uses 184 and 185: one 4-byte read, then the command.
case VERBOSITY:
      state=184;
      return true;
case TOUCH:
      state=186;
      return true;
case GAT:
      state=193;
      return true;
case GATQ:
      state=200;
      return true;
case GATK:
      state=207;
      return true;
case GATKQ:
      state=214;
      return true;
// STAT and CONFIG_GET are the last chains; 230 is the highest state reached.
case STAT:
      state=221;
      return true;
case CONFIG_GET:
      state=226;
      return true;
        default:
          throw new IllegalArgumentException("Unknown operation " + mc_op);
        }
    }

}
