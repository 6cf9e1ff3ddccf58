/*
 * Exercises the meta commands (mg, ms, md, ma, mn, me) of the memcached text protocol. Each test
 * sends raw request bytes to a running server and compares the exact reply bytes. Every test
 * starts from one stored key "k" holding "abc" with flags 5 and no expiry. The cas helper reads
 * the current CAS of a key, so tests can build matching and non-matching C tokens.
 */
package org.infinispan.server.memcached.text;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.infinispan.server.memcached.ServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MetaCommandsTest extends ServerTestBase {

   @BeforeEach
   void start() throws Exception {
      start(1024, false);
      // Gives every test a known entry: key k, flags 5, exptime 0, value "abc".
      assertReply("set k 5 0 3\r\nabc\r\n", "STORED\r\n");
   }

   private long cas(String key) throws Exception {
      send(("mg " + key + " c\r\n").getBytes());
      // The reply is "HD c<cas>", so the number after the "HD c" prefix is the CAS.
      return Long.parseLong(readUntil("\r\n").trim().substring("HD c".length()));
   }

   @Test
   void mg() throws Exception {
      // v returns the value, k echoes the key as "kk", f gives flags 5, s size 3, t remaining TTL
      // -1 (exptime 0 means no expiry), and O12 is echoed unchanged.
      assertReply("mg k v k f s t O12\r\n", "VA 3 kk f5 s3 t-1 O12\r\nabc\r\n");
      assertReply("mg k\r\n", "HD\r\n");
      assertReply("mg k T100 t\r\n", "HD t100\r\n");
      // The quiet miss prints nothing, so only the first miss gives EN; mn then marks the end of
      // the batch.
      assertReply("mg none v\r\nmg none v q\r\nmn\r\n", "EN\r\nMN\r\n");
      assertReply("mg k x\r\n", "CLIENT_ERROR invalid flag\r\n");
   }

   @Test
   void ms() throws Exception {
      assertReply("ms m 2 F7 T0 k O1\r\nhi\r\nmg m v f\r\n", "HD km O1\r\nVA 2 f7\r\nhi\r\n");
      // ME (add) fails because m exists, and MR (replace) fails because "none" is missing; both
      // give NS.
      assertReply("ms m 1 ME\r\nx\r\nms none 1 MR\r\nx\r\n", "NS\r\nNS\r\n");
      // Append "!" gives "hi!", then prepend "<" gives "<hi!", 4 bytes.
      assertReply("ms m 1 MA\r\n!\r\nms m 1 MP\r\n<\r\nmg m v\r\n", "HD\r\nHD\r\nVA 4\r\n<hi!\r\n");
      assertReply("ms m 1 MX\r\nx\r\n", "CLIENT_ERROR invalid mode for ms M token\r\n");
      assertReply("ms m 1 Z\r\nx\r\n", "CLIENT_ERROR invalid flag\r\n");
   }

   @Test
   void msComparesTheCas() throws Exception {
      long cas = cas("k");
      assertReply("ms k 1 C" + (cas + 1) + "\r\nx\r\nms none 1 C" + cas + "\r\nx\r\n", "EX\r\nNF\r\n");
      // C0 is compared like any other CAS: EX on an existing key, NF on a missing one.
      assertReply("ms k 1 C0\r\nx\r\nms none 1 C0\r\nx\r\nmd k C0\r\n", "EX\r\nNF\r\nEX\r\n");
      send(("ms k 1 c C" + cas + "\r\ny\r\n").getBytes());
      assertTrue(readUntil("\r\n").matches("HD c\\d+\r\n"));
   }

   @Test
   void md() throws Exception {
      // Flags are echoed on NF as well as on HD; the second delete misses.
      assertReply("md k C" + (cas("k") + 1) + "\r\nmd k k O3\r\nmd k k O3\r\nmd k x\r\n",
            "EX\r\nHD kk O3\r\nNF kk O3\r\nCLIENT_ERROR invalid flag\r\n");
   }

   @Test
   void ma() throws Exception {
      // ma without a mode adds 1 (10 to 11, reply HD), then 12 with v; subtracting 20 from 12
      // stops at 0.
      assertReply("set n 0 0 2\r\n10\r\nma n\r\nma n v\r\nma n MD D20 v\r\n", "STORED\r\nHD\r\nVA 2\r\n12\r\nVA 1\r\n0\r\n");
      assertReply("ma none v\r\nma k\r\n", "NF\r\nCLIENT_ERROR cannot increment or decrement non-numeric value\r\n");
      assertReply("ma n MX\r\nma n y\r\n", "CLIENT_ERROR invalid mode for ma M token\r\nCLIENT_ERROR invalid flag\r\n");
   }

   @Test
   void maCreatesOnAMissWithN() throws Exception {
      // N0 creates the missing key with the J value 41 and returns it without adding 1; the next
      // ma gives 42. Without J, the created value is 0.
      assertReply("ma c N0 J41 v t k\r\nma c v\r\nma d N0 v\r\n", "VA 2 t-1 kc\r\n41\r\nVA 2\r\n42\r\nVA 1\r\n0\r\n");
   }

   @Test
   void quietCommandsEndWithMn() throws Exception {
      // Quiet mode hides successes and the quiet mg miss but still shows the NF of the second md
      // and of ma on the missing n.
      assertReply("ms q 1 q\r\nx\r\nmg q v q\r\nmd q q\r\nmd q q\r\nmg q v q\r\nma n q\r\nmn\r\n",
            "VA 1\r\nx\r\nNF\r\nNF\r\nMN\r\n");
   }

   @Test
   void me() throws Exception {
      long cas = cas("k");
      // me reports exp=-1 for no expiry, the same CAS that mg returned, and the value size.
      assertReply("me k\r\nme none\r\nme k x\r\n", "ME k exp=-1 cas=" + cas + " size=3\r\nEN\r\nCLIENT_ERROR invalid flag\r\n");
   }
}
