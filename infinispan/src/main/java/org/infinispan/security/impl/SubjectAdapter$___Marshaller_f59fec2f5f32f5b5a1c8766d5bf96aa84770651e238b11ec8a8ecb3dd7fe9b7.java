/*
 * Converts a javax Subject to and from a protobuf message whose only field is a repeated string of
 * principal names. A SubjectAdapter instance does the conversion both ways: read gathers the names
 * in the order they arrive and asks the adapter to build a Subject from them, and write asks the
 * adapter for the names and writes each one as field 1.
 */
package org.infinispan.security.impl;

import java.io.IOException;
import java.util.ArrayList;

import javax.security.auth.Subject;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;
import org.infinispan.protostream.impl.TagWriterImpl;

public final class SubjectAdapter$___Marshaller_f59fec2f5f32f5b5a1c8766d5bf96aa84770651e238b11ec8a8ecb3dd7fe9b7 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Subject> {
   /**
    * Both read and write use this same adapter instance.
    */
   private final SubjectAdapter adapter = new SubjectAdapter();

   public Class<Subject> getJavaClass() {
      return Subject.class;
   }

   public String getTypeName() {
      return "org.infinispan.persistence.servertasks.Subject";
   }

   public Subject read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      ArrayList<String> principals$array = null;
      String[] principals = new String[0];
      boolean done = false;

      while(!done) {
         // Tag 10 is field 1 with wire type 2 (1<<3 | 2 = 10), meaning a length-prefixed string.
         // Tag 0 means the input, or the enclosing limit, has run out.
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            case 10:
               String principals$values = in.readString();
               if (principals$array == null) {
                  principals$array = new ArrayList();
               }

               principals$array.add(principals$values);
               break;
            default:
               // Unknown fields are skipped instead of causing a failure. If skipField returns
               // false, the loop stops and the names read so far are used.
               if (!in.skipField(tag)) {
                  done = true;
               }
         }
      }

      // When no field 1 arrives, the list stays null and an empty array is passed, so the adapter
      // never receives null.
      if (principals$array != null) {
         principals = (String[])principals$array.toArray(new String[0]);
      } else {
         principals = new String[0];
      }

      return this.adapter.create((String[])principals);
   }

   public void write(WriteContext ctx, Subject value) throws IOException {
      TagWriterImpl out = (TagWriterImpl)ctx.getWriter();
      Subject adapted = value;
      String[] principals = this.adapter.getPrincipals(adapted);
      // A null array writes nothing, and read turns that back into an empty array.
      if (principals != null) {
         for(int i = 0; i < principals.length; ++i) {
            String elem = principals[i];
            out.writeString(1, elem);
         }
      }

   }
}
