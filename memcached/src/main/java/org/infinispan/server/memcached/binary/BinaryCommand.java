/*
 * Maps each opcode to its wire byte, and a wire byte back to its command through a 256-slot table
 * that is filled once when the enum loads.
 */
package org.infinispan.server.memcached.binary;

/**
 * The opcodes of the binary protocol that BinaryOpDecoderImpl parses, each with its wire code.
 */
public enum BinaryCommand {
   GET(0x00), SET(0x01), ADD(0x02), REPLACE(0x03), DELETE(0x04), INCREMENT(0x05), DECREMENT(0x06), QUIT(0x07),
   FLUSH(0x08), GETQ(0x09), NO_OP(0x0a), VERSION(0x0b), GETK(0x0c), GETKQ(0x0d), APPEND(0x0e), PREPEND(0x0f),
   STAT(0x10), SETQ(0x11), ADDQ(0x12), REPLACEQ(0x13), DELETEQ(0x14), INCREMENTQ(0x15), DECREMENTQ(0x16),
   QUITQ(0x17), FLUSHQ(0x18), APPENDQ(0x19), PREPENDQ(0x1a), VERBOSITY(0x1b), TOUCH(0x1c), GAT(0x1d), GATQ(0x1e),
   GATK(0x23), GATKQ(0x24), CONFIG_GET(0x60);

   /**
    * Indexed by the opcode read as an unsigned byte, 0 to 255; codes with no command leave their
    * slot null.
    */
   private static final BinaryCommand[] BY_CODE = new BinaryCommand[256];

   static {
      for (BinaryCommand command : values()) {
         // The 0xff mask turns a negative byte such as (byte) 0x80 into index 128.
         BY_CODE[command.code & 0xff] = command;
      }
   }

   public final byte code;

   BinaryCommand(int code) {
      this.code = (byte) code;
   }

   public static BinaryCommand fromCode(byte code) {
      BinaryCommand command = BY_CODE[code & 0xff];
      if (command == null) {
         throw new IllegalArgumentException(String.format("Unknown operation 0x%02x", code));
      }
      return command;
   }
}
