/*
 * Encodes a TaskContext as a protobuf message with a repeated nested TaskParameter in field 1 and
 * an optional nested Subject in field 2. Each nested message is handled by the marshaller delegate
 * that the SerializationContext holds for its class. Those delegates are fetched on first need and
 * cached in fields that read and write share. read collects the parameters in order and builds a
 * TaskContext from them. write emits the parameters first, then the subject, and leaves out null
 * collections and a null subject.
 */
package org.infinispan.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;
import org.infinispan.protostream.impl.BaseMarshallerDelegate;
import org.infinispan.protostream.impl.SerializationContextImpl;
import org.infinispan.protostream.impl.TagWriterImpl;

public final class TaskContext$___Marshaller_351d4bb271bec89e30155614d4e39651f0921b93ff565610dc5ab0af4070df01 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<TaskContext> {
   /**
    * Null until first used, then reused for later messages. Fetching it casts the context to
    * SerializationContextImpl, so only that implementation works.
    */
   private BaseMarshallerDelegate taskParameterDelegate;
   private BaseMarshallerDelegate subjectDelegate;

   public Class<TaskContext> getJavaClass() {
      return TaskContext.class;
   }

   public String getTypeName() {
      return "org.infinispan.persistence.servertasks.TaskContext";
   }

   public TaskContext read(ReadContext ctx) throws IOException {
      TagReader in = ctx.getReader();
      // The list starts empty rather than null, so a message with no field 1 gives the TaskContext
      // an empty list.
      ArrayList<TaskContext.TaskParameter> parameters = new ArrayList();
      // Remains null when field 2 is absent. This matches write, which leaves out a null subject.
      Subject subject = null;
      boolean done = false;

      while(!done) {
         int tag = in.readTag();
         switch (tag) {
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 with wire type 2 (1<<3 | 2). It is followed by a varint length and
            // then one encoded TaskParameter.
            case 10: {
               if (this.taskParameterDelegate == null) {
                  this.taskParameterDelegate = ((SerializationContextImpl)ctx.getSerializationContext()).getMarshallerDelegate(TaskContext.TaskParameter.class);
               }

               int length = in.readUInt32();
               // pushLimit stops the nested read after the given number of bytes. The nested
               // marshaller then sees tag 0 at the end of this parameter instead of reading on
               // into the outer fields. popLimit restores the outer bound.
               int oldLimit = in.pushLimit(length);
               TaskContext.TaskParameter parameters$values = (TaskContext.TaskParameter)this.readMessage(this.taskParameterDelegate, ctx);
               // Fails unless the nested read ended on tag 0, that is, at the pushed limit rather
               // than on a skipField that returned false.
               in.checkLastTagWas(0);
               in.popLimit(oldLimit);
               parameters.add(parameters$values);
               break;
            }
            // Tag 18 is field 2 (2<<3 | 2). If the field occurs twice, the later Subject replaces
            // the earlier one.
            case 18: {
               if (this.subjectDelegate == null) {
                  this.subjectDelegate = ((SerializationContextImpl)ctx.getSerializationContext()).getMarshallerDelegate(Subject.class);
               }

               int length = in.readUInt32();
               int oldLimit = in.pushLimit(length);
               subject = (Subject)this.readMessage(this.subjectDelegate, ctx);
               in.checkLastTagWas(0);
               in.popLimit(oldLimit);
               break;
            }
            default:
               if (!in.skipField(tag)) {
                  done = true;
               }
         }
      }

      return new TaskContext(parameters, subject);
   }

   public void write(WriteContext ctx, TaskContext value) throws IOException {
      TagWriterImpl out = (TagWriterImpl)ctx.getWriter();
      TaskContext taskContext = value;
      Collection<TaskContext.TaskParameter> parameters = taskContext.parameters();
      // Each parameter becomes its own field-1 entry. For example, two parameters are written as
      // two field-1 entries and read back as a list of two, in the same iteration order.
      if (parameters != null) {
         Iterator it = parameters.iterator();

         while(it.hasNext()) {
            TaskContext.TaskParameter elem = (TaskContext.TaskParameter)it.next();
            if (this.taskParameterDelegate == null) {
               this.taskParameterDelegate = ((SerializationContextImpl)ctx.getSerializationContext()).getMarshallerDelegate(TaskContext.TaskParameter.class);
            }

            this.writeNestedMessage(this.taskParameterDelegate, out, 1, elem);
         }
      }

      Subject subject = taskContext.subject();
      if (subject != null) {
         if (this.subjectDelegate == null) {
            this.subjectDelegate = ((SerializationContextImpl)ctx.getSerializationContext()).getMarshallerDelegate(Subject.class);
         }

         // writeNestedMessage writes field 2 as a length-prefixed nested message. read unwraps it
         // with pushLimit and popLimit.
         this.writeNestedMessage(this.subjectDelegate, out, 2, subject);
      }

   }
}
