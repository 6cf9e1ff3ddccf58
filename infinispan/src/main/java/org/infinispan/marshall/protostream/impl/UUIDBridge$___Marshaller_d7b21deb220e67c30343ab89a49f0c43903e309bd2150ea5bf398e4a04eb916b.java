/*
 * Converts java.util.UUID to and from a raw protobuf message of two unsigned 64-bit fields, using
 * UUIDBridge to split and rebuild the value. writeTo emits field 1 (most significant bits) then
 * field 2 (least significant bits). readFrom consumes tags until end of input or an unskippable
 * tag, then builds the UUID.
 */
package org.infinispan.marshall.protostream.impl;

import java.io.IOException;
import java.util.UUID;

import org.infinispan.protostream.ImmutableSerializationContext;
import org.infinispan.protostream.RawProtoStreamReader;
import org.infinispan.protostream.RawProtoStreamWriter;
import org.infinispan.protostream.RawProtobufMarshaller;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class UUIDBridge$___Marshaller_d7b21deb220e67c30343ab89a49f0c43903e309bd2150ea5bf398e4a04eb916b extends GeneratedMarshallerBase implements RawProtobufMarshaller<UUID> {

   private final UUIDBridge bridge = new UUIDBridge();

   @Override
   public Class<UUID> getJavaClass() {
      return UUID.class;
   }

   @Override
   public String getTypeName() {
      return "org.infinispan.persistence.event_logger.UUID";
   }

   @Override
   public UUID readFrom(ImmutableSerializationContext ctx, RawProtoStreamReader in) throws IOException {
      // Zero defaults mean an absent field reads as zero bits, so an empty message yields a UUID
      // with both halves 0.
      long __mostSigBits = 0L;
      long __leastSigBits = 0L;
      boolean done = false;
      while (!done) {
         final int tag = in.readTag();
         // tag 8 is field 1 and tag 16 is field 2, both varint-encoded
         switch (tag) {
            // readTag returns 0 at the end of input, which ends the loop.
            case 0:
               done = true;
               break;
            case 8:
               __mostSigBits = in.readUInt64();
               break;
            case 16:
               __leastSigBits = in.readUInt64();
               break;
            default:
               // Unknown fields are skipped rather than rejected; a false result, such as an
               // end-group tag, stops reading.
               if (!in.skipField(tag)) {
                  done = true;
               }
               break;
         }
      }
      return new UUIDBridge().create(__mostSigBits, __leastSigBits);
   }

   @Override
   public void writeTo(ImmutableSerializationContext ctx, RawProtoStreamWriter out, UUID uuid) throws IOException {
      UUID __instance = uuid;
      long __mostSigBits = bridge.getMostSigBits(__instance);
      out.writeUInt64(1, __mostSigBits);
      long __leastSigBits = bridge.getLeastSigBits(__instance);
      out.writeUInt64(2, __leastSigBits);
   }
}
