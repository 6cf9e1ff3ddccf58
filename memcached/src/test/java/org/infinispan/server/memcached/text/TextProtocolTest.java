/*
 * Exercises the classic memcached text commands through a running server, matching raw replies
 * byte for byte. The tests cover storage, CAS, retrieval, expiry, counters, touch, flush, stats,
 * partial and malformed input, the request size limit and the access log. Two tests skip the
 * socket: one drives the decoder through an embedded Netty channel and one calls the generated
 * logger directly.
 */
package org.infinispan.server.memcached.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.infinispan.commons.CacheConfigurationException;
import org.infinispan.server.memcached.MemcachedServer;
import org.infinispan.server.memcached.ServerTestBase;
import org.infinispan.server.memcached.logging.Log_$logger;
import org.jboss.logging.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TextProtocolTest extends ServerTestBase {

   @BeforeEach
   void start() throws Exception {
      // The 1024 here matches the request limit named in the log message checked by
      // requestTooLargeClosesTheConnection.
      start(1024, false);
   }

   @Test
   void storageCommands() throws Exception {
      assertReply("set k 3 0 2\r\nab\r\n", "STORED\r\n");
      // add refuses an existing key, replace and append refuse a missing one.
      assertReply("add k 0 0 1\r\nx\r\n", "NOT_STORED\r\n");
      assertReply("replace none 0 0 1\r\nx\r\n", "NOT_STORED\r\n");
      assertReply("append k 0 0 2\r\ncd\r\n", "STORED\r\n");
      assertReply("prepend k 0 0 2\r\n..\r\n", "STORED\r\n");
      assertReply("append none 0 0 1\r\nx\r\n", "NOT_STORED\r\n");
      // noreply silences both replies, so only the get output comes back; 4294967295 is kept as
      // flags, the largest unsigned 32-bit value.
      assertReply("add new 0 0 1 noreply\r\nx\r\nreplace k 4294967295 0 3 noreply\r\nxyz\r\nget new k\r\n",
            "VALUE new 0 1\r\nx\r\nVALUE k 4294967295 3\r\nxyz\r\nEND\r\n");
   }

   @Test
   void casComparesTheUnique() throws Exception {
      assertReply("set k 0 0 1\r\na\r\n", "STORED\r\n");
      send("gets k\r\n".getBytes());
      // Splitting "VALUE k 0 1 <cas>\r\n..." on space or CR puts the CAS at index 4.
      long cas = Long.parseLong(readUntil("END\r\n").split("[ \r]")[4]);
      assertReply("cas k 0 0 1 " + (cas + 1) + "\r\nb\r\n", "EXISTS\r\n");
      assertReply("cas k 0 0 1 0\r\nb\r\ncas none 0 0 1 0\r\nb\r\n", "EXISTS\r\nNOT_FOUND\r\n");
      assertReply("cas k 0 0 1 " + cas + "\r\nb\r\n", "STORED\r\n");
      assertReply("cas none 0 0 1 " + cas + "\r\nb\r\n", "NOT_FOUND\r\n");
      // The value stays "b", so this noreply cas with unique 1 stored nothing and wrote no reply.
      assertReply("cas k 0 0 1 1 noreply\r\nc\r\nget k\r\n", "VALUE k 0 1\r\nb\r\nEND\r\n");
   }

   @Test
   void getLeavesMissesOut() throws Exception {
      assertReply("set a 1 0 1\r\nx\r\nset b 2 0 1\r\ny\r\n", "STORED\r\nSTORED\r\n");
      assertReply("get a none b\r\n", "VALUE a 1 1\r\nx\r\nVALUE b 2 1\r\ny\r\nEND\r\n");
      assertReply("get none\r\n", "END\r\n");
   }

   @Test
   void expiredEntriesAreNeverReturned() throws Exception {
      // -1 is already expired, and 2592001 is above the 30-day limit, so it is read as a Unix time
      // in the past; only "later" survives.
      assertReply("set past 0 -1 1\r\nx\r\nset unix 0 2592001 1\r\nx\r\nset later 0 100 1\r\nx\r\n", "STORED\r\nSTORED\r\nSTORED\r\n");
      assertReply("get past unix later\r\n", "VALUE later 0 1\r\nx\r\nEND\r\n");
   }

   @Test
   void delete() throws Exception {
      assertReply("set k 0 0 1\r\nx\r\ndelete k\r\ndelete k\r\n", "STORED\r\nDELETED\r\nNOT_FOUND\r\n");
      assertReply("delete k 10\r\n", "CLIENT_ERROR bad command line format\r\n");
   }

   @Test
   void incrAndDecr() throws Exception {
      // 10 + 5 gives 15; decr below zero stops at 0.
      assertReply("set n 0 0 2\r\n10\r\nincr n 5\r\ndecr n 100\r\n", "STORED\r\n15\r\n0\r\n");
      // 2^64 - 1 plus 2 wraps around to 1 as an unsigned 64-bit counter.
      assertReply("set max 0 0 20\r\n18446744073709551615\r\nincr max 2\r\n", "STORED\r\n1\r\n");
      assertReply("incr none 1\r\nincr n 1 noreply\r\nget n\r\n", "NOT_FOUND\r\nVALUE n 0 1\r\n1\r\nEND\r\n");
      assertReply("set s 0 0 1\r\nx\r\nincr s 1\r\n", "STORED\r\nCLIENT_ERROR cannot increment or decrement non-numeric value\r\n");
      assertReply("incr n abc\r\n", "CLIENT_ERROR invalid numeric delta argument\r\n");
   }

   @Test
   void touchAndGat() throws Exception {
      assertReply("set k 0 0 1\r\nx\r\ntouch k 100\r\ntouch none 100\r\n", "STORED\r\nTOUCHED\r\nNOT_FOUND\r\n");
      assertReply("gat 100 k none\r\n", "VALUE k 0 1\r\nx\r\nEND\r\n");
      send("gats 100 k\r\n".getBytes());
      assertTrue(readUntil("END\r\n").matches("VALUE k 0 1 \\d+\r\nx\r\nEND\r\n"));
      // A negative touch time expires the entry at once.
      assertReply("touch k -1\r\nget k\r\n", "TOUCHED\r\nEND\r\n");
   }

   @Test
   void flushAll() throws Exception {
      assertReply("set k 0 0 1\r\nx\r\nflush_all\r\nget k\r\n", "STORED\r\nOK\r\nEND\r\n");
      // With a one-second delay the entry is still readable; the sleep below lets the flush take
      // effect.
      assertReply("set k 0 0 1\r\nx\r\nflush_all 1 noreply\r\nget k\r\n", "STORED\r\nVALUE k 0 1\r\nx\r\nEND\r\n");
      Thread.sleep(1500);
      assertReply("get k\r\n", "END\r\n");
   }

   @Test
   void versionAndQuit() throws Exception {
      assertReply("version\r\n", "VERSION " + MemcachedServer.VERSION + "\r\n");
      send("quit\r\n".getBytes());
      assertClosed();
   }

   @Test
   void stats() throws Exception {
      assertReply("set k 0 0 1\r\nx\r\n", "STORED\r\n");
      send("stats\r\n".getBytes());
      String reply = readUntil("END\r\n");
      assertTrue(reply.contains("STAT pid " + ProcessHandle.current().pid() + "\r\n"), reply);
      assertTrue(reply.contains("STAT curr_items 1\r\n"), reply);
      // Only plain stats is supported; "stats detail" gives ERROR.
      assertReply("stats detail\r\n", "ERROR\r\n");
   }

   @Test
   void requestSplitAcrossReads() throws Exception {
      // The pauses make the server read the request in three pieces, so it must keep the partial
      // line and data until the CRLF arrives.
      send("set k 0 0 5\r\nhe".getBytes());
      Thread.sleep(100);
      send("llo\r".getBytes());
      Thread.sleep(100);
      assertReply("\nget k\r\n", "STORED\r\nVALUE k 0 5\r\nhello\r\nEND\r\n");
   }

   @Test
   void malformedLinesAreAnsweredAndTheNextCommandWorks() throws Exception {
      // Each malformed command gets its own error and the following command is still parsed
      // correctly.
      assertReply("foo bar\r\nversion\r\n", "ERROR\r\nVERSION " + MemcachedServer.VERSION + "\r\n");
      assertReply("get\r\nget k\r\n", "ERROR\r\nEND\r\n");
      assertReply("set k x 0 1\r\nget k\r\n", "CLIENT_ERROR bad command line format\r\nEND\r\n");
      // Data longer than the declared byte count is rejected and nothing is stored.
      assertReply("set k 0 0 1\r\nxy\r\nget k\r\n", "CLIENT_ERROR bad data chunk\r\nEND\r\n");
   }

   @Test
   void requestTooLargeClosesTheConnection() throws Exception {
      // A 2000-byte value exceeds the 1024-byte limit, so the server drops the connection.
      send(("set k 0 0 2000\r\n" + "x".repeat(2000) + "\r\n").getBytes());
      assertClosed();
      // Reconnects so the second oversized request, a single get line over 1024 bytes, can be
      // checked.
      socket = connect();
      send(("get " + "k".repeat(1100) + "\r\n").getBytes());
      assertClosed();
      assertTrue(logged.stream().anyMatch(m -> m.contains("larger than the largest request of 1024 bytes")), logged.toString());
   }

   @Test
   void accessLogHasALineForEachRequest() throws Exception {
      stop();
      // Restarted with the second argument true, which these assertions show turns on the access
      // log.
      start(1024, true);
      assertReply("set k 0 0 1\r\nx\r\nget k other\r\n", "STORED\r\nVALUE k 0 1\r\nx\r\nEND\r\n");
      assertTrue(logged.stream().anyMatch(m -> m.startsWith("set key=k principal=")), logged.toString());
      // A multi-key get logs its keys joined by commas in one line.
      assertTrue(logged.stream().anyMatch(m -> m.startsWith("get key=k,other principal=")), logged.toString());
   }

   @Test
   void unexpectedFailureIsLoggedAndAnswered() {
      // The server is not started, so the cache is not ready
      EmbeddedChannel channel = new EmbeddedChannel(new TextOpDecoderImpl(new MemcachedServer("127.0.0.1", 0, 1024, false)));
      // The decoder's server was never started, so the get fails inside the decoder and is
      // answered with SERVER_ERROR.
      channel.writeInbound(Unpooled.copiedBuffer("get k\r\n", StandardCharsets.US_ASCII));
      ByteBuf reply = channel.readOutbound();
      assertEquals("SERVER_ERROR The server is not running\r\n", reply.toString(StandardCharsets.US_ASCII));
      assertTrue(logged.contains("ISPN005003: Exception reported"), logged.toString());
   }

   @Test
   void invalidExpirationNamesTheCache() {
      // Calls the generated logger directly to check that the message names the cache it is given.
      CacheConfigurationException e = new Log_$logger(Logger.getLogger("test")).invalidExpiration("memcachedCache");
      assertTrue(e.getMessage().contains("Cache 'memcachedCache' has expiration enabled"), e.getMessage());
   }
}
