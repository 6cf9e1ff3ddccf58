/*
 * Describes the server event logger module to Infinispan's module system: its name, its required
 * modules, no optional ones, and a LifecycleCallbacks instance for lifecycle hooks.
 */
package org.infinispan.server.logging.events;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.infinispan.factories.impl.ModuleMetadataBuilder;
import org.infinispan.lifecycle.ModuleLifecycle;

public final class ServerEventLoggerModuleImpl implements ModuleMetadataBuilder {

   @Override
   public String getModuleName() {
      return "server-event-logger";
   }

   @Override
   public Collection<String> getRequiredDependencies() {
      // This module requires other modules from Infinispan, so, add them here
      return Arrays.asList("core", "query-core");
   }

   @Override
   public Collection<String> getOptionalDependencies() {
      // An empty list means no module is loaded here only when present.
      return Collections.emptyList();
   }

   @Override
   public ModuleLifecycle newModuleLifecycle() {
      // Each call builds a new LifecycleCallbacks instance.
      return new LifecycleCallbacks();
   }

   /**
    * The empty body registers no component metadata for this module.
    */
   @Override
   public void registerMetadata(ModuleMetadataBuilder.ModuleBuilder metadata) {

   }
}
