/*
 * Tests call start first, usually from a @BeforeEach, and then talk to the server through the
 * single socket field with send, read, assertReply and readUntil; connect can replace that socket
 * when a test needs a new connection. The log handler is attached before the server starts and
 * detached in stop, so logged holds every message the server's package logged in between.
 */
package org.infinispan.server.memcached;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;

/**
 * Starts a server on a free loopback port, connects to it and keeps what the server logs.
 */
public abstract class ServerTestBase {
   protected MemcachedServer server;
   protected Socket socket;
   /**
    * The handler's publish can run on the threads that log while the test thread reads this list,
    * and a copy-on-write list lets both happen without locking.
    */
   protected final List<String> logged = new CopyOnWriteArrayList<>();
   /**
    * Records from loggers in sub-packages such as text and binary also reach this logger's
    * handlers, since java.util.logging passes records to parent handlers by default.
    */
   private final Logger logger = Logger.getLogger(MemcachedServer.class.getPackageName());
   private final Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
         // getMessage is the raw message before any parameters are filled in, so tests match on
         // that raw text.
         logged.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
   };

   protected void start(int maxContentLength, boolean accessLogging) throws Exception {
      logger.addHandler(handler);
      server = new MemcachedServer("127.0.0.1", 0, maxContentLength, accessLogging);
      server.start();
      socket = connect();
   }

   protected Socket connect() throws IOException {
      Socket s = new Socket("127.0.0.1", server.address().getPort());
      // With a 5 second read timeout, a reply that never comes fails the test with a
      // SocketTimeoutException instead of hanging it.
      s.setSoTimeout(5000);
      return s;
   }

   @AfterEach
   protected void stop() {
      logger.removeHandler(handler);
      server.stop();
   }

   protected void send(byte[] request) throws IOException {
      socket.getOutputStream().write(request);
      socket.getOutputStream().flush();
   }

   protected byte[] read(int length) throws IOException {
      // readNBytes blocks until length bytes arrive or the stream ends, so a reply cut short by a
      // close gives a shorter array.
      return socket.getInputStream().readNBytes(length);
   }

   /** Sends a text request and reads exactly as many bytes as the expected reply has. */
   protected void assertReply(String request, String expected) throws IOException {
      send(request.getBytes(StandardCharsets.ISO_8859_1));
      // Reading exactly the expected length leaves any further reply bytes unread for the next
      // call.
      assertEquals(expected, new String(read(expected.length()), StandardCharsets.ISO_8859_1));
   }

   protected String readUntil(String end) throws IOException {
      StringBuilder reply = new StringBuilder();
      while (reply.indexOf(end) < 0) {
         // Each byte is appended as one char, which matches ISO-8859-1 decoding for values 0 to
         // 255.
         reply.append((char) socket.getInputStream().read());
      }
      return reply.toString();
   }

   protected void assertClosed() throws IOException {
      // A read of -1 means the server closed the connection.
      assertEquals(-1, socket.getInputStream().read());
   }
}
