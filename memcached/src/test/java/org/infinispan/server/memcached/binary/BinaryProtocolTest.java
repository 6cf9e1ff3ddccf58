/*
 * Drives the binary protocol over a real socket. request builds each packet with request magic
 * 0x80 and a fixed opaque, and receive parses the 24-byte response header, checking for magic 0x81
 * and for that opaque echoed back. call sends one request and reads exactly one reply, so quiet
 * commands, which may send nothing, go out through send alone. A later receive or call then shows
 * which of them answered. The status numbers are the protocol's codes: 0 success, 1 not found, 2
 * exists, 5 not stored, 6 non-numeric and 0x84 internal error.
 */
package org.infinispan.server.memcached.binary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.infinispan.server.memcached.MemcachedServer;
import org.infinispan.server.memcached.ServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BinaryProtocolTest extends ServerTestBase {
   private static final int OPAQUE = 0xCAFE;

   record Response(int op, int status, long cas, byte[] extras, String key, byte[] value) {
      String text() {
         return new String(value, StandardCharsets.ISO_8859_1);
      }
   }

   @BeforeEach
   void start() throws Exception {
      start(1024, false);
   }

   private static byte[] request(BinaryCommand op, String key, byte[] extras, String value, long cas) {
      byte[] k = key.getBytes(StandardCharsets.ISO_8859_1), v = value.getBytes(StandardCharsets.ISO_8859_1);
      // Header layout: magic, opcode, key length, extras length, data type 0, vbucket 0, total
      // body length, opaque and cas, followed by the extras, key and value. For example, SET "k"
      // with ints(0, 0) and "value" has a body of 8+1+5=14 bytes, for 38 bytes in all.
      return ByteBuffer.allocate(24 + extras.length + k.length + v.length).put((byte) 0x80).put(op.code).putShort((short) k.length)
            .put((byte) extras.length).put((byte) 0).putShort((short) 0).putInt(extras.length + k.length + v.length)
            .putInt(OPAQUE).putLong(cas).put(extras).put(k).put(v).array();
   }

   /**
    * ByteBuffer writes big-endian, so ints(7) is 00 00 00 07, and ints(flags, 0) gives SET its
    * flags and expiration extras.
    */
   private static byte[] ints(int... values) {
      ByteBuffer buf = ByteBuffer.allocate(values.length * 4);
      Arrays.stream(values).forEach(buf::putInt);
      return buf.array();
   }

   /**
    * The increment extras are an 8-byte delta, an 8-byte initial value and a 4-byte expiration, 20
    * bytes in all.
    */
   private static byte[] incr(long delta, long initial, int expiration) {
      return ByteBuffer.allocate(20).putLong(delta).putLong(initial).putInt(expiration).array();
   }

   private Response receive() throws Exception {
      ByteBuffer header = ByteBuffer.wrap(read(24));
      assertEquals((byte) 0x81, header.get(0));
      assertEquals(OPAQUE, header.getInt(12));
      // Both lengths are read as signed values, which holds for the short keys and extras used
      // here.
      int keyLength = header.getShort(2), extrasLength = header.get(4);
      byte[] body = read(header.getInt(8));
      // The body is split in order into extras, key and value, using the lengths from the header.
      return new Response(header.get(1), header.getShort(6), header.getLong(16), Arrays.copyOf(body, extrasLength),
            new String(body, extrasLength, keyLength, StandardCharsets.ISO_8859_1), Arrays.copyOfRange(body, extrasLength + keyLength, body.length));
   }

   private Response call(BinaryCommand op, String key, byte[] extras, String value, long cas) throws Exception {
      send(request(op, key, extras, value, cas));
      Response response = receive();
      assertEquals(op.code, response.op());
      return response;
   }

   private Response call(BinaryCommand op, String key, byte[] extras, String value) throws Exception {
      return call(op, key, extras, value, 0);
   }

   private Response set(String key, int flags, String value) throws Exception {
      return call(BinaryCommand.SET, key, ints(flags, 0), value);
   }

   @Test
   void getFamily() throws Exception {
      set("k", 7, "v");
      Response get = call(BinaryCommand.GET, "k", new byte[0], "");
      assertArrayEquals(ints(7), get.extras());
      assertEquals("", get.key());
      assertEquals("v", get.text());
      // GET leaves the key out of its reply, while GETK sends it back, even on a miss.
      assertEquals("k", call(BinaryCommand.GETK, "k", new byte[0], "").key());
      assertEquals(1, call(BinaryCommand.GET, "none", new byte[0], "").status());
      assertEquals("none", call(BinaryCommand.GETK, "none", new byte[0], "").key());
      // The quiet forms send nothing on a miss: the NO_OP answer comes next
      send(request(BinaryCommand.GETQ, "none", new byte[0], "", 0));
      // Only the GETKQ hit is answered, so the first reply read belongs to it.
      send(request(BinaryCommand.GETKQ, "k", new byte[0], "", 0));
      Response hit = receive();
      assertEquals(BinaryCommand.GETKQ.code, hit.op());
      assertEquals("k", hit.key());
      // The NO_OP answer arriving next shows that nothing else was queued.
      assertEquals(BinaryCommand.NO_OP.code, call(BinaryCommand.NO_OP, "", new byte[0], "").op());
   }

   @Test
   void storageWithCas() throws Exception {
      Response stored = set("k", 0, "a");
      assertEquals(0, stored.status());
      assertEquals(2, call(BinaryCommand.ADD, "k", ints(0, 0), "b").status());
      assertEquals(1, call(BinaryCommand.REPLACE, "none", ints(0, 0), "b").status());
      // A cas one higher than the stored one does not match, so the reply is 2.
      assertEquals(2, call(BinaryCommand.SET, "k", ints(0, 0), "b", stored.cas() + 1).status());
      assertEquals(0, call(BinaryCommand.REPLACE, "k", ints(0, 0), "c", stored.cas()).status());
      // SETQ succeeds silently, and ADDQ on the now-existing key fails and, being a failure, is
      // answered.
      send(request(BinaryCommand.SETQ, "q", ints(0, 0), "x", 0));
      send(request(BinaryCommand.ADDQ, "q", ints(0, 0), "y", 0));
      assertEquals(2, receive().status());
      // REPLACEQ succeeds silently; the GET that follows confirms its value.
      send(request(BinaryCommand.REPLACEQ, "q", ints(0, 0), "z", 0));
      assertEquals("z", call(BinaryCommand.GET, "q", new byte[0], "").text());
      assertEquals("c", call(BinaryCommand.GET, "k", new byte[0], "").text());
   }

   @Test
   void delete() throws Exception {
      Response stored = set("k", 0, "a");
      // The wrong cas leaves the entry in place, so the next DELETE still finds it.
      assertEquals(2, call(BinaryCommand.DELETE, "k", new byte[0], "", stored.cas() + 1).status());
      assertEquals(0, call(BinaryCommand.DELETE, "k", new byte[0], "").status());
      assertEquals(1, call(BinaryCommand.DELETE, "k", new byte[0], "").status());
      send(request(BinaryCommand.DELETEQ, "k", new byte[0], "", 0));
      // A quiet delete that misses is still answered.
      assertEquals(1, receive().status());
   }

   @Test
   void incrementAndDecrement() throws Exception {
      // The key is missing, so the initial value 5 is stored and returned.
      assertEquals(5, ByteBuffer.wrap(call(BinaryCommand.INCREMENT, "n", incr(1, 5, 0), "").value()).getLong());
      // 5 + 3 = 8.
      assertEquals(8, ByteBuffer.wrap(call(BinaryCommand.INCREMENT, "n", incr(3, 0, 0), "").value()).getLong());
      // Decrementing 8 by 9 gives 0, not a wrapped value.
      assertEquals(0, ByteBuffer.wrap(call(BinaryCommand.DECREMENT, "n", incr(9, 0, 0), "").value()).getLong());
      // With an expiration of -1, the missing key is not created and the reply is not found.
      assertEquals(1, call(BinaryCommand.DECREMENT, "none", incr(1, 0, -1), "").status());
      set("s", 0, "x");
      assertEquals(6, call(BinaryCommand.INCREMENT, "s", incr(1, 0, 0), "").status());
      // 0 + 2 - 1 = 1. Both quiet forms succeed silently, and GET returns the number as text.
      send(request(BinaryCommand.INCREMENTQ, "n", incr(2, 0, 0), "", 0));
      send(request(BinaryCommand.DECREMENTQ, "n", incr(1, 0, 0), "", 0));
      assertEquals("1", call(BinaryCommand.GET, "n", new byte[0], "").text());
   }

   @Test
   void appendAndPrepend() throws Exception {
      set("k", 0, "b");
      // "b" becomes "bc" here, and the PREPENDQ that follows makes it "abc".
      call(BinaryCommand.APPEND, "k", new byte[0], "c");
      send(request(BinaryCommand.PREPENDQ, "k", new byte[0], "a", 0));
      send(request(BinaryCommand.APPENDQ, "none", new byte[0], "a", 0));
      // APPENDQ on a missing key is answered with not stored.
      assertEquals(5, receive().status());
      assertEquals(5, call(BinaryCommand.PREPEND, "none", new byte[0], "a").status());
      assertEquals("abc", call(BinaryCommand.GET, "k", new byte[0], "").text());
   }

   @Test
   void touchAndGat() throws Exception {
      set("k", 3, "v");
      // TOUCH answers with the entry's flags in its extras.
      assertArrayEquals(ints(3), call(BinaryCommand.TOUCH, "k", ints(100), "").extras());
      assertEquals(1, call(BinaryCommand.TOUCH, "none", ints(100), "").status());
      assertEquals("v", call(BinaryCommand.GAT, "k", ints(100), "").text());
      assertEquals("k", call(BinaryCommand.GATK, "k", ints(100), "").key());
      send(request(BinaryCommand.GATQ, "none", ints(100), "", 0));
      // GATKQ with expiration -1 still returns the entry, and the GET below then misses.
      send(request(BinaryCommand.GATKQ, "k", ints(-1), "", 0));
      assertEquals("k", receive().key());
      assertEquals(1, call(BinaryCommand.GET, "k", new byte[0], "").status());
   }

   @Test
   void flush() throws Exception {
      set("k", 0, "v");
      assertEquals(0, call(BinaryCommand.FLUSH, "", new byte[0], "").status());
      set("k", 0, "v");
      // FLUSHQ sends no reply; the GET miss shows that it ran.
      send(request(BinaryCommand.FLUSHQ, "", new byte[0], "", 0));
      assertEquals(1, call(BinaryCommand.GET, "k", new byte[0], "").status());
   }

   @Test
   void noOpVersionVerbosityAndQuit() throws Exception {
      assertEquals(0, call(BinaryCommand.NO_OP, "", new byte[0], "").status());
      assertEquals(MemcachedServer.VERSION, call(BinaryCommand.VERSION, "", new byte[0], "").text());
      assertEquals(0, call(BinaryCommand.VERBOSITY, "", ints(1), "").status());
      // QUIT answers and then closes, while QUITQ closes without a reply.
      assertEquals(0, call(BinaryCommand.QUIT, "", new byte[0], "").status());
      assertClosed();
      socket = connect();
      send(request(BinaryCommand.QUITQ, "", new byte[0], "", 0));
      assertClosed();
   }

   @Test
   void stat() throws Exception {
      set("k", 0, "v");
      send(request(BinaryCommand.STAT, "", new byte[0], "", 0));
      StringBuilder stats = new StringBuilder();
      // STAT answers with one packet per statistic and ends with a packet whose key is empty.
      for (Response r = receive(); !r.key().isEmpty(); r = receive()) {
         stats.append(r.key()).append('=').append(r.text()).append(' ');
      }
      assertTrue(stats.toString().contains("curr_items=1 "), stats.toString());
      // Asking for the named group "settings" gets not found.
      assertEquals(1, call(BinaryCommand.STAT, "settings", new byte[0], "").status());
   }

   @Test
   void configGet() throws Exception {
      Response config = call(BinaryCommand.CONFIG_GET, "cluster", new byte[0], "");
      assertEquals(4, config.extras().length);
      // The cluster value is a count line, then host|address|port.
      assertEquals("1\n127.0.0.1|127.0.0.1|" + server.address().getPort() + "\n", config.text());
      assertEquals(1, call(BinaryCommand.CONFIG_GET, "other", new byte[0], "").status());
   }

   @Test
   void requestSplitAcrossWrites() throws Exception {
      byte[] request = request(BinaryCommand.SET, "k", ints(0, 0), "value", 0);
      // Splitting at 10, inside the header, and at 30, inside the body, with pauses makes the
      // bytes likely to arrive in separate reads that the decoder has to join.
      send(Arrays.copyOf(request, 10));
      Thread.sleep(100);
      send(Arrays.copyOfRange(request, 10, 30));
      Thread.sleep(100);
      send(Arrays.copyOfRange(request, 30, request.length));
      assertEquals(0, receive().status());
      assertEquals("value", call(BinaryCommand.GET, "k", new byte[0], "").text());
   }

   @Test
   void wrongMagicClosesOnlyItsConnection() throws Exception {
      set("k", 0, "v");
      // 0x81 is the response magic and is not accepted as a request, so this connection closes;
      // the new connection below still finds the stored entry.
      send(new byte[]{(byte) 0x81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
      assertClosed();
      assertTrue(logged.contains("ISPN005003: Exception reported"), logged.toString());
      socket = connect();
      assertEquals("v", call(BinaryCommand.GET, "k", new byte[0], "").text());
   }

   @Test
   void requestTooLargeClosesTheConnection() throws Exception {
      // A body of 8 + 1 + 2000 bytes is more than the 1024-byte limit, so the server logs it and
      // closes the connection.
      send(request(BinaryCommand.SET, "k", ints(0, 0), "x".repeat(2000), 0));
      assertClosed();
      assertTrue(logged.stream().anyMatch(m -> m.contains("larger than the largest request of 1024 bytes")), logged.toString());
   }

   @Test
   void accessLogHasALineForEachRequest() throws Exception {
      // The server is restarted with access logging turned on; the @AfterEach stop then stops this
      // second server.
      stop();
      start(1024, true);
      call(BinaryCommand.GETK, "k", new byte[0], "");
      assertTrue(logged.stream().anyMatch(m -> m.startsWith("GETK key=k opaque=" + OPAQUE)), logged.toString());
   }

   @Test
   void unexpectedFailureIsLoggedAndAnsweredForItsOwnRequest() {
      // The server is not started, so the cache is not ready
      EmbeddedChannel channel = new EmbeddedChannel(new BinaryOpDecoderImpl(new MemcachedServer("127.0.0.1", 0, 1024, false)));
      // Each failed request gets its own reply, carrying its opcode, status 0x84 and its opaque,
      // and the channel stays open afterwards.
      for (BinaryCommand op : new BinaryCommand[]{BinaryCommand.GET, BinaryCommand.DELETE}) {
         channel.writeInbound(Unpooled.wrappedBuffer(request(op, "k", new byte[0], "", 0)));
         ByteBuf reply = channel.readOutbound();
         assertEquals(op.code, reply.getByte(1));
         assertEquals(0x84, reply.getShort(6));
         assertEquals(OPAQUE, reply.getInt(12));
      }
      assertTrue(channel.isOpen());
      assertTrue(logged.contains("ISPN005003: Exception reported"), logged.toString());
   }
}
