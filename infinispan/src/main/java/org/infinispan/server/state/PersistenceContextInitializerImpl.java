/*
 * Provides the protobuf schema used for persisted server state, and registers the marshallers for
 * its message types with a SerializationContext. The schema text comes from a classpath resource.
 * registerSchema registers that text under the name returned by getProtoFileName.
 */
package org.infinispan.server.state;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

public class PersistenceContextInitializerImpl implements PersistenceContextInitializer, GeneratedSchema {
   public String getProtoFileName() {
      return "persistence.server_state.proto";
   }

   public String getProtoFile() {
      // getProtoFile and getProtoFileReader both read the same resource path, and that path ends
      // with the name from getProtoFileName. Renaming the file means changing all three strings
      // together.
      return ResourceUtils.getResourceAsString(this.getClass(), "/proto/generated/persistence.server_state.proto");
   }

   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(this.getClass(), "/proto/generated/persistence.server_state.proto");
   }

   public void registerSchema(SerializationContext serCtx) {
      serCtx.registerProtoFiles(FileDescriptorSource.fromString(this.getProtoFileName(), this.getProtoFile()));
   }

   public void registerMarshallers(SerializationContext serCtx) {
      // Each marshaller object is created fresh here and handed to the context. This method does
      // not check whether the registered schema declares their types.
      serCtx.registerMarshaller(new IgnoredCaches$___Marshaller_210cdf24359b3e6c0e7f40db265c2cc66f2cc4139c8c4b1d8a4e51708a7309de());
      serCtx.registerMarshaller(new IpFilterRules$___Marshaller_1c48a9e0ded96481d89aa9ccdfeb6d236ecde19aa1786889cdc815bc47a3a7ec());
      serCtx.registerMarshaller(new IpFilterRule$___Marshaller_41b60a7c6dcbb31e788d30975cf7d645533cb49acf9c30883db2b002e532d247());
   }
}
