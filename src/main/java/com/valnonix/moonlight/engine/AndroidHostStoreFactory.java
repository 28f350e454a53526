/*
 * Opens host stores for the engine. Each openHostStore call builds a fresh ComputerDatabaseManager
 * on the application context and wraps it in an AndroidHostStore, whose close() closes that
 * database manager.
 */
package com.valnonix.moonlight.engine;

import android.content.Context;

import com.limelight.computers.ComputerDatabaseManager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

final class AndroidHostStoreFactory implements EngineHostStoreFactory {
   @NotNull
   private final Context appContext;

   public AndroidHostStoreFactory(@NotNull Context appContext) {
      Intrinsics.checkNotNullParameter(appContext, "appContext");
      this.appContext = appContext;
   }

   @Override
   @NotNull
   public HostStore openHostStore() {
      return new AndroidHostStore(new ComputerDatabaseManager(this.appContext));
   }
}
