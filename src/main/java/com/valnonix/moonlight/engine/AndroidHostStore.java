/*
 * Adapts the ComputerDatabaseManager host database to the engine's HostStore interface. Each
 * lookup, update and delete is forwarded to the delegate after its arguments are null-checked.
 * close() closes the delegate, which AndroidHostStoreFactory creates fresh for each store.
 */
package com.valnonix.moonlight.engine;

import com.limelight.computers.ComputerDatabaseManager;
import com.limelight.nvstream.http.ComputerDetails;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AndroidHostStore implements HostStore {
   @NotNull
   private final ComputerDatabaseManager delegate;

   public AndroidHostStore(@NotNull ComputerDatabaseManager delegate) {
      Intrinsics.checkNotNullParameter(delegate, "delegate");
      this.delegate = delegate;
   }

   @Override
   public void close() {
      this.delegate.close();
   }

   @Override
   @NotNull
   public List<ComputerDetails> getAllComputers() {
      // The delegate's list is returned as is, after confirming it is non-null.
      List<ComputerDetails> allComputers = this.delegate.getAllComputers();
      Intrinsics.checkNotNullExpressionValue(allComputers, "getAllComputers(...)");
      return allComputers;
   }

   @Override
   @Nullable
   public ComputerDetails getComputerByName(@NotNull String name) {
      Intrinsics.checkNotNullParameter(name, "name");
      // A null result passes straight through to the caller, as the @Nullable signature allows.
      return this.delegate.getComputerByName(name);
   }

   @Override
   @Nullable
   public ComputerDetails getComputerByUUID(@NotNull String uuid) {
      Intrinsics.checkNotNullParameter(uuid, "uuid");
      return this.delegate.getComputerByUUID(uuid);
   }

   @Override
   public boolean updateComputer(@NotNull ComputerDetails details) {
      Intrinsics.checkNotNullParameter(details, "details");
      // Returns the delegate's result flag unchanged.
      return this.delegate.updateComputer(details);
   }

   @Override
   public void deleteComputer(@NotNull ComputerDetails details) {
      Intrinsics.checkNotNullParameter(details, "details");
      this.delegate.deleteComputer(details);
   }
}
