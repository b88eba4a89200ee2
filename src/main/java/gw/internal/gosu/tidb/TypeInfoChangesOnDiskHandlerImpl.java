/*
 * Brings a type-info database in line with the types the type system can currently load. All type
 * names are fingerprinted into records, and the fingerprint finder sorts them into removed, added
 * and modified types; errant types from the feature finder join the modified set. Removals run
 * first, then additions, then the database is switched to REGULAR mode, then modified types are
 * processed. Added types are parsed on the calling thread, and their records are written on one
 * background thread. diffTypesThatNeedProcessing runs on every call, and the boolean result says
 * whether any of the three sets was non-empty.
 */
package gw.internal.gosu.tidb;

import gw.config.CommonServices;
import gw.internal.gosu.parser.TypeLoaderAccess;
import gw.lang.debugger.AbstractDebugManager;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeSystemRefresher;
import gw.lang.reflect.TypeSystem;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IDatabaseTransaction;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IInheritanceRecord;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;
import gw.lang.tidb.SourceDiffHandler;
import gw.util.IProgressCallback;
import gw.util.IStagedProgressCallback;
import gw.util.fingerprint.FP64;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

	class TypeInfoChangesOnDiskHandlerImpl implements TypeInfoChangesOnDiskHandler {

	/**
	 * Without a progress callback, the added-types loop starts a new console line every this many
	 * types.
	 */
	private static final int PRINT_OUTPUT_EOL = 1000;

	private final ITypeInfoDatabase _typeInfoDatabase;
	private final TypeInfoFingerprintRecordFinder _fingerprintFinder;
	private final FeatureInfoRecordFinder _featureInfoRecordFinder;
	private final InheritanceInfoRecordFinder _inheritanceInfoRecordFinder;
	private final SourceDiffHandler _sourceDiffHandler;
	/**
	 * Started and stopped around the add and modify loops, with maybeRefresh called once per type
	 * inside them.
	 */
	private ITypeSystemRefresher _typeSystemRefresher;

	public TypeInfoChangesOnDiskHandlerImpl(ITypeInfoDatabase typeInfoDatabase,
	                                        TypeInfoFingerprintRecordFinder fingerprintFinder,
	                                        FeatureInfoRecordFinder featureInfoRecordFinder,
	                                        InheritanceInfoRecordFinder inheritanceInfoRecordFinder,
	                                        SourceDiffHandler sourceDiffHandler, ITypeSystemRefresher typeSystemRefresher) {
		_typeInfoDatabase = typeInfoDatabase;
		_fingerprintFinder = fingerprintFinder;
		_featureInfoRecordFinder = featureInfoRecordFinder;
		_inheritanceInfoRecordFinder = inheritanceInfoRecordFinder;
		_sourceDiffHandler = sourceDiffHandler;
		_typeSystemRefresher = typeSystemRefresher;
	}

	@Override
	public boolean scanDiskAndProcessChanges() throws SQLException {
		// A null callback turns off progress reporting; the added-types loop then prints dots to
		// the console instead.
		return scanDiskAndProcessChanges(null);
	}

  @Override
	public boolean scanDiskAndProcessChanges(IStagedProgressCallback progress) throws SQLException {
		// get types as they exist on disk
		final Set<ITypeInfoFingerprintRecord> recordsOnDisk = scanDiskForTypes(progress);

		boolean anyChanges = false;

		// Find types that have been removed from disk
		final TreeSet<ITypeInfoFingerprintRecord> newlyRemovedTypes = new TreeSet<ITypeInfoFingerprintRecord>(TypeInfoFingerprintRecord.NAME_COMPARATOR);
		// The TreeSets order records by name, so a record already present with the same name is
		// not added again.
		newlyRemovedTypes.addAll(_fingerprintFinder.findNewlyRemovedTypes(recordsOnDisk));

		// Find types that have been added to disk
		final TreeSet<ITypeInfoFingerprintRecord> newlyAddedTypes = new TreeSet<ITypeInfoFingerprintRecord>(TypeInfoFingerprintRecord.NAME_COMPARATOR);
		newlyAddedTypes.addAll(_fingerprintFinder.findNewlyAddedTypes(recordsOnDisk));

		// Find types that exist both on disk and in the database, but whose fingerprints have changed, or that have errors
		final TreeSet<ITypeInfoFingerprintRecord> modifiedTypesInDB = new TreeSet<ITypeInfoFingerprintRecord>(TypeInfoFingerprintRecord.NAME_COMPARATOR);
		modifiedTypesInDB.addAll(_fingerprintFinder.findModifiedTypes(recordsOnDisk, newlyRemovedTypes));
		// Errant types are merged in by name, so a type that is both fingerprint-modified and
		// errant is processed only once.
		modifiedTypesInDB.addAll(_featureInfoRecordFinder.findErrantTypes());

    // Every change gets one unit of progress length, so 2 removed, 3 added and 5 modified gives a
    // length of 10. The removal step advances by its whole count at once, and the other two steps
    // advance by one per type.
    int numModifiedTypes = newlyAddedTypes.size() + newlyRemovedTypes.size() + modifiedTypesInDB.size();
    if (numModifiedTypes > 0) {
      if (progress != null) {
        progress.reset(1, new int[]{100});
        progress.setLength(numModifiedTypes);
      }

			// perform all database operations
			anyChanges = processChanges("removeFingerprintsForNewlyRemovedTypes", removeFingerprintsForNewlyRemovedTypes(newlyRemovedTypes, progress));
			anyChanges |= processChanges("addFingerprintsForNewlyAddedTypes", addFingerprintsForNewlyAddedTypes(newlyAddedTypes, progress));
			// The switch happens after additions and before modifications, so additions run in
			// whatever mode the database was in before.
			_typeInfoDatabase.setProcessingMode(ITypeInfoDatabase.ProcessingMode.REGULAR);
			anyChanges |= processChanges("processModifiedTypes", processModifiedTypes(recordsOnDisk, modifiedTypesInDB, progress));
		}

		// Runs even when no changes were found, so entries flagged earlier are still handled.
		_sourceDiffHandler.diffTypesThatNeedProcessing();

		return anyChanges;
	}

	/**
	 * True when the step's returned set is non-empty, and the caller ORs these results into
	 * anyChanges.
	 */
	private boolean processChanges(String setName, Set<ITypeInfoFingerprintRecord> changes) throws SQLException {
		return !changes.isEmpty();
	}

	/**
	 * Scans the disk for Gosu types and returns the set of discovered types.  The scan considers source files and
	 * extensions that the TypeSystem knows about.
	 */

	Set<ITypeInfoFingerprintRecord> scanDiskForTypes(IProgressCallback progress) {
		final Set<ITypeInfoFingerprintRecord> typesOnDisk = new HashSet<ITypeInfoFingerprintRecord>();

		// get all types for the platform
		handleTypesFromLoaders(progress, typesOnDisk);

		// Callers get a read-only view; processModifiedTypes only reads it to look up each
		// modified type's record as found on disk.
		return Collections.unmodifiableSet(typesOnDisk);
	}

	void handleTypesFromLoaders(IProgressCallback progress, Set<ITypeInfoFingerprintRecord> typesOnDisk) {
      CommonServices.getEntityAccess().getLogger().info("Fetching all type names...");
    final Set<? extends CharSequence> typeNames =
     TypeLoaderAccess.instance().getAllTypeNames(progress, true);
      CommonServices.getEntityAccess().getLogger().info("Fetching all type names...done");
    if (progress != null) {
      progress.setLength(typeNames.size());
    }

    int counter = 0;
    for (CharSequence typeName : typeNames) {
      // counter is only incremented when progress is non-null, so updates go out at the 1st,
      // 101st, 201st… name, reporting counter values 1, 101, 201.
      if (progress != null && (counter++ % 100 == 0)) {
        progress.updateProgress(counter, "ProgressFeedback.Scanning_disk_for_types", new String[]{typeName.toString()});
      }
      try {
        // Names ending in "[]" are array types and get no fingerprint record.
        if (!typeName.toString().endsWith("[]")) {
          // A null fingerprint means the name is left out of the on-disk set.
          final FP64 fingerprint = TypeInfoDatabaseUtil.getFingerprintFromTypeSystem(typeName.toString());
          if (fingerprint != null) {
            final TypeInfoFingerprintRecord fingerprintRecord = new TypeInfoFingerprintRecord(new FeatureInfoID(IFeatureInfoId.FeatureType.TYPEREF, typeName), fingerprint, false, false);
            typesOnDisk.add(fingerprintRecord);
          }
        }
      } catch (Throwable t) {
          // Any Throwable is caught per name, so one bad type is logged and skipped instead of
          // ending the whole scan.
          CommonServices.getEntityAccess().getLogger().warn("An error occurred while compiling " + typeName +
          ". It will be skipped. " +
          "Cause: " + t.getMessage());
      }
    }
	}

	Set<ITypeInfoFingerprintRecord> removeFingerprintsForNewlyRemovedTypes(Set<ITypeInfoFingerprintRecord> newlyRemovedTypes,
	                                                                       IProgressCallback progress) throws SQLException {
      // Deletes the types first, then gathers the feature ids whose content depends on them.
      _typeInfoDatabase.removeTypes(newlyRemovedTypes);
			Set<IFeatureInfoId> featureInfoIds = new HashSet<IFeatureInfoId>();
			for (ITypeInfoFingerprintRecord newlyRemovedType : newlyRemovedTypes) {
				IFeatureInfoId id = newlyRemovedType.getTypeInfoID();
				handleUsages(id, featureInfoIds);
				// Each subtype is flagged itself, and so are the features that use that subtype.
				Set<IInheritanceRecord> subTypes = _inheritanceInfoRecordFinder.findSubtypes(id);
				for (IInheritanceRecord subType : subTypes) {
					IFeatureInfoId subTypeInfoID = subType.getSubtypeTypeInfoID();
					featureInfoIds.add(subTypeInfoID);
					handleUsages(subTypeInfoID, featureInfoIds);
				}
			}
			// Flags every collected id as needing a diff; the HashSet means an id reached by
			// several paths is flagged once.
			_typeInfoDatabase.updateNeedsToBeDiffed(featureInfoIds, true);
      if (progress != null) {
        // The whole removal step counts as one progress update of newlyRemovedTypes.size() units.
        progress.updateProgress(progress.getProgress()+newlyRemovedTypes.size(), "ProgressFeedback.Removing_deleted_types", new String[0]);
      }
      return newlyRemovedTypes;
	}

	private void handleUsages(IFeatureInfoId id, Set<IFeatureInfoId> featureInfoIds) {
		// A record carrying only the id is used as the lookup key. Each usage then contributes its
		// qualifying enclosing feature id, which is the feature that must be re-diffed.
		Set<IFeatureInfoRecord> usages = _featureInfoRecordFinder.findUsages(new FeatureInfoRecord(id, null, null, null, null, null));
		for (IFeatureInfoRecord usage : usages) {
			featureInfoIds.add(usage.getQualifyingEnclosingFeatureInfoID());
		}
	}

	Set<ITypeInfoFingerprintRecord> addFingerprintsForNewlyAddedTypes(Set<ITypeInfoFingerprintRecord> newlyAddedTypes, IProgressCallback progress) throws SQLException {
        // The large cache size and the debuggable flag are both restored in the finally block,
        // even if processing throws.
        _typeInfoDatabase.setLargeCacheSize();

		// turn on debug mode
		boolean debuggable = AbstractDebugManager.isDebuggable();
		AbstractDebugManager.setDebuggable(true);

		// Refreshes the type loaders before resolving any new type by name.
		TypeLoaderAccess.instance().refresh(true);
		try {
			int counter = 0;
			// A single-thread executor runs the database writes one at a time, in submission
			// order. Meanwhile this thread goes on parsing the next type.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			_typeSystemRefresher.start();
			for (Iterator<ITypeInfoFingerprintRecord> it = newlyAddedTypes.iterator(); it.hasNext();) {
				ITypeInfoFingerprintRecord newlyAddedType = it.next();
				if (progress != null) {
          progress.updateProgress(progress.getProgress()+1, "ProgressFeedback.Adding_new_type", new String[]{newlyAddedType.getTypeInfoID().getFeatureName().toString()});
        } else {
          // With counter starting at 0, the first type prints a dot and a newline. After that a
          // dot is printed every 10 types and a newline every 1000.
          if (counter % 10 == 0) {
            System.out.print('.');
          }
          if (counter % PRINT_OUTPUT_EOL == 0) {
            System.out.println();
          }
				}
				counter++;
				_typeSystemRefresher.maybeRefresh();
				IType intrinsicType = null;
				try {
					try {
						intrinsicType = TypeSystem.getByFullName(newlyAddedType.getTypeInfoID().getFeatureName().toString());
					} catch (Exception ex) {
						// invalid type, remove it from the set
						it.remove();
					}
					if (intrinsicType != null) {
						Set<ITypeInfoFingerprintRecord> newlyAddedTypeSet = new HashSet<ITypeInfoFingerprintRecord>();
						newlyAddedTypeSet.add(newlyAddedType);
						Set<IFeatureInfoRecord> records = TypeInfoDatabaseUtil.visitParseTreeForType(intrinsicType);
						Set<InheritanceRecord> inheritanceRecords = TypeInfoDatabaseUtil.getInheritanceRecords(intrinsicType);
						// markErrant is called before the write is submitted, so the stored
						// fingerprint record carries the errant state. The next scan's
						// findErrantTypes can then pick the type up.
						if (!intrinsicType.isValid()) {
							newlyAddedType.markErrant();
						}
					    // Each type's fingerprint, feature and inheritance records are written
					    // together in one transaction.
					    executorService.submit(new AddNewRecordToDB(newlyAddedTypeSet, records, inheritanceRecords, newlyAddedType));
					}
				} catch (Throwable t) {
                  // A failure while parsing one type is logged and that type is skipped; the loop
                  // continues.
                  t.printStackTrace();
                  CommonServices.getEntityAccess().getLogger().warn("An error occurred while processing newly added type " + newlyAddedType.getTypeInfoID().getFeatureName().toString() +
                  ". It will be skipped. " +
                  "Cause: " + t.getMessage());
				}
			}
			// shutdown lets the queued writes finish, and awaitTermination blocks until they do.
			// Without the wait, the method could return, and the finally block could undo its
			// settings, while writes were still pending.
			executorService.shutdown();
			try {
			  executorService.awaitTermination(Integer.MAX_VALUE,TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			  // An interrupt while waiting is rethrown unchecked, and the finally block still
			  // restores state.
			  throw new RuntimeException(e);
			}
			if (progress == null) {
			  System.out.println();
			}
			// A second refresh after all writes are done.
			TypeLoaderAccess.instance().refresh(true);
			return newlyAddedTypes;
		} finally {
			_typeSystemRefresher.stop();

		// restore debug mode
			AbstractDebugManager.setDebuggable(debuggable);

      _typeInfoDatabase.clearLargeCacheSize();
    }
	}

	Set<ITypeInfoFingerprintRecord> processModifiedTypes(Set<ITypeInfoFingerprintRecord> recordsOnDisk, Set<ITypeInfoFingerprintRecord> modifiedTypesInDB, IProgressCallback progress) throws SQLException {

		// Maps each on-disk record by id and keeps only the modified ids. For example, on-disk A,
		// B, C and modified B, D leave only B's on-disk record; D, which is no longer on disk, is
		// not diffed.
		Map<IFeatureInfoId, ITypeInfoFingerprintRecord> map = new HashMap<IFeatureInfoId, ITypeInfoFingerprintRecord>();
		for(ITypeInfoFingerprintRecord record : recordsOnDisk) {
			map.put(record.getTypeInfoID(), record);
		}
		Set<IFeatureInfoId> modifiedTypeIDs = new HashSet<IFeatureInfoId>();
		for (ITypeInfoFingerprintRecord modifiedType : modifiedTypesInDB) {
			modifiedTypeIDs.add(modifiedType.getTypeInfoID());
		}
		map.keySet().retainAll(modifiedTypeIDs);

		final Set<ITypeInfoFingerprintRecord> modifiedTypesOnDisk = new HashSet<ITypeInfoFingerprintRecord>(map.values());

		_typeSystemRefresher.start();
		try {
			int counter = 0;
			for (final ITypeInfoFingerprintRecord modifiedTypeOnDisk : modifiedTypesOnDisk) {
                if (progress != null) {
                        // The message arguments are the position, the total and the type name, for
                        // example "3", "7", "com.Foo".
                        progress.updateProgress(progress.getProgress() + 1, "ProgressFeedback.Processing_modified_type", new String[]{Integer.toString(++counter), Integer.toString(modifiedTypesOnDisk.size()), modifiedTypeOnDisk.getTypeInfoID().getFeatureName().toString()});
                }
                _typeSystemRefresher.maybeRefresh();
				try {
					// Each type gets its own transaction, so a failure rolls back and skips only
					// that type. Types diffed earlier stay committed.
					runInTransaction(new TransactionAction(_typeInfoDatabase) {
					   protected void runInTransaction() {
						   _sourceDiffHandler.handleSourceDiff(modifiedTypeOnDisk.getTypeInfoID(), _transaction);
					   }
					});
				} catch (Throwable t) {
					CommonServices.getEntityAccess().getLogger().warn("An error occurred while processing modified type " + modifiedTypeOnDisk.getTypeInfoID().getFeatureName().toString() +
					". It will be skipped. " +
					"Cause: " + t.getMessage());
				}
			}
		} finally {
			_typeSystemRefresher.stop();
		}
		// Returns the database-side set, so the step reports a change even if none of those ids
		// remained on disk.
		return modifiedTypesInDB;
	}

	private void runInTransaction(TransactionAction transactionAction) throws SQLException {
		transactionAction.run();
	}

	/**
	 * Runs one unit of work against a freshly started transaction that subclasses read through
	 * _transaction.
	 */
	private static abstract class TransactionAction {
		private final ITypeInfoDatabase _typeInfoDatabase;
		protected IDatabaseTransaction _transaction;

		protected TransactionAction(ITypeInfoDatabase typeInfoDatabase) {
			_typeInfoDatabase = typeInfoDatabase;
		}

		protected abstract void runInTransaction() throws SQLException;

		// Commits the transaction unless anything was thrown, in which case it is rolled back
		public final void run() throws SQLException {
			boolean failed = false;
			// _transaction is assigned before runInTransaction is called, so the subclass always
			// sees a live transaction.
			_transaction = _typeInfoDatabase.startDatabaseTransaction();
			try {
				runInTransaction();
			}catch (Throwable e) {
				failed = true;
				// The Throwable is rethrown unchanged once failed is set, so the finally block
				// rolls back instead of committing.
				throw e;
			} finally {
				if (failed) {
					_transaction.rollback();
				} else {
					_transaction.commit();
				}
			}
		}
	}

	/**
	 * Runs on the executor thread. Each instance writes the records for one type and commits or
	 * rolls back without throwing, so one failed type does not stop the writes queued after it.
	 */
	private class AddNewRecordToDB implements Runnable {
		private final Set<ITypeInfoFingerprintRecord> _newlyAddedTypeSet;
		private final Set<IFeatureInfoRecord> _records;
		private final Set<InheritanceRecord> _inheritanceRecords;
		private final ITypeInfoFingerprintRecord _newlyAddedType;

		public AddNewRecordToDB(Set<ITypeInfoFingerprintRecord> newlyAddedTypeSet, Set<IFeatureInfoRecord> records, Set<InheritanceRecord> inheritanceRecords, ITypeInfoFingerprintRecord newlyAddedType ) {
			_newlyAddedTypeSet = newlyAddedTypeSet;
			_records = records;
			_inheritanceRecords = inheritanceRecords;
			_newlyAddedType = newlyAddedType;
		}

		public void run() {
			boolean failed = false;
			IDatabaseTransaction transaction = _typeInfoDatabase.startDatabaseTransaction();
			try {
				transaction.add(_newlyAddedTypeSet);
				transaction.add(_records);
				transaction.add(_inheritanceRecords);
			} catch (SQLException e) {
				// An SQLException from any of the three adds rolls back all three, so a type's
				// records are stored together or not at all.
				failed = true;
				CommonServices.getEntityAccess().getLogger().error("Failed to add records for " + _newlyAddedType.getTypeInfoID().getFeatureName().toString() + ": " + e.getMessage());
			} finally {
				try {
					if (failed) {
						transaction.rollback();
					} else {
						transaction.commit();
					}
				}catch (SQLException e) {
					// A failed commit or rollback is logged, not thrown, so the executor keeps
					// running the rest of the queue.
					CommonServices.getEntityAccess().getLogger().error("Failed to add records for " + _newlyAddedType.getTypeInfoID().getFeatureName().toString() + ": " + e
							.getMessage());
				}

			}
		}
	}
}
