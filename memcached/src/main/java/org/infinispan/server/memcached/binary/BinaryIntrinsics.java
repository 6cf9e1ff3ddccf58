package org.infinispan.server.memcached.binary;

import io.netty.buffer.ByteBuf;

import org.infinispan.server.memcached.text.TextIntrinsics;

/**
 * The big-endian readers of the binary state machine. Each leaves the reader index where it was
 * when its bytes are not all there yet.
 */
public final class BinaryIntrinsics {

   private BinaryIntrinsics() {
   }

   public static byte byte_(ByteBuf buf) {
      return buf.isReadable() ? buf.readByte() : 0;
   }

   /** The opcode; one outside BinaryCommand is an error. */
   public static BinaryCommand opCode(ByteBuf buf) {
      return buf.isReadable() ? BinaryCommand.fromCode(buf.readByte()) : null;
   }

   public static short short_(ByteBuf buf) {
      return buf.readableBytes() >= Short.BYTES ? buf.readShort() : 0;
   }

   public static int int_(ByteBuf buf) {
      return buf.readableBytes() >= Integer.BYTES ? buf.readInt() : 0;
   }

   public static long long_(ByteBuf buf) {
      return buf.readableBytes() >= Long.BYTES ? buf.readLong() : 0;
   }

   /** length bytes; more than the request may still take throws TooLongFrameException. */
   public static byte[] fixedArray(ByteBuf buf, int length, int available) {
      return TextIntrinsics.fixedArray(buf, length, available);
   }
}
