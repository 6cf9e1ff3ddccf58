/*
 * Encodes a TaskParameter as a key in field 1 and a value in field 2, both optional strings. read
 * accepts the two fields in either order. write emits the key and then the value, leaving out
 * nulls, so a null key or value comes back as null after a round trip.
 */
package org.infinispan.tasks;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;
import org.infinispan.protostream.impl.TagWriterImpl;

public final class TaskParameter$___Marshaller_55ab6261a1ea7a3ce1de0080979073ca2e807a0881a5f60b6eca5af183fa009 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<TaskContext.TaskParameter> {
   public Class<TaskContext.TaskParameter> getJavaClass() {
      return TaskContext.TaskParameter.class;
   }

   public String getTypeName() {
      return "org.infinispan.persistence.servertasks.TaskContext.TaskParameter";
   }

   public TaskContext.TaskParameter read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      String key = null;
      String value = null;
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 and tag 18 is field 2, both with wire type 2 for strings. If a
            // field repeats, its later value overwrites the earlier one.
            case 10:
               key = in.readString();
               break;
            case 18:
               value = in.readString();
               break;
            default:
               // Unknown fields are skipped. If skipField returns false, reading stops and the
               // parameter is built from whatever key and value were read.
               if (!in.skipField(tag)) {
                  done = true;
               }
         }
      }

      return new TaskContext.TaskParameter(key, value);
   }

   public void write(WriteContext ctx, TaskContext.TaskParameter value) throws IOException {
      TagWriterImpl out = (TagWriterImpl)ctx.getWriter();
      TaskContext.TaskParameter taskParameter = value;
      // Reads the key and value fields of the parameter directly rather than through accessors.
      String key = taskParameter.key;
      if (key != null) {
         out.writeString(1, key);
      }

      String parameterValue = taskParameter.value;
      if (parameterValue != null) {
         out.writeString(2, parameterValue);
      }

   }
}
