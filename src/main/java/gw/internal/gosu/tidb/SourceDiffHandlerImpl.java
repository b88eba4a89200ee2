/*
 * Brings the type-info database in line with a type whose source may have changed. Every
 * handleSourceDiff overload resolves to a feature ID and does its work under the TypeSystem lock.
 * shouldDiff decides whether to proceed from indexability, the fingerprint comparison and the
 * errant flag. The handler then computes feature and inheritance diffs, runs five operations for
 * both diffs into one DatabaseOperationsCache, recurses into indexable derived types, and applies
 * the cache through commitTransaction. Until notifyStartupComplete is called, a set of names makes
 * each type diffable at most once.
 */
package gw.internal.gosu.tidb;

import gw.lang.reflect.IDerivableTypeLoader;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.ITypeLoader;
import gw.lang.reflect.TypeSystem;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IDatabaseTransaction;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.ITypeInfoDatabaseIndexableType;
import gw.lang.tidb.ITypeInfoDatabaseIndexableTypeLoader;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;
import gw.lang.tidb.SourceDiffHandler;
import gw.util.GosuExceptionUtil;
import gw.util.fingerprint.FP64;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SourceDiffHandlerImpl implements SourceDiffHandler
{
  private final ITypeInfoDatabase _database;
  private final FeatureInfoRecordFinder _finder;
  private final InheritanceInfoRecordFinder _inheritanceFinder;
  private boolean _startupComplete;
  /**
   * Names already diffed during startup; notifyStartupComplete sets it to null, which turns off
   * the once-only filter in shouldDiff.
   */
  private HashSet<String> _startupCacheOfDiffedTypeNames = new HashSet<String>();

  public SourceDiffHandlerImpl( ITypeInfoDatabase database, FeatureInfoRecordFinder finder, InheritanceInfoRecordFinder inheritanceFinder )
  {
    _database = database;
    _finder = finder;
    _inheritanceFinder = inheritanceFinder;
    _startupComplete = false;
  }

  @Override
  public void handleSourceDiff( String fullyQualifiedTypeName )
  {
    // A null transaction makes commitTransaction open, commit or roll back its own transaction.
    handleSourceDiff( fullyQualifiedTypeName, null );
  }

  @Override
  public void handleSourceDiff( ITypeInfo typeInfo )
  {
    handleSourceDiff( typeInfo, null );
  }

  public void handleSourceDiff( IFeatureInfoId typeInfoID )
  {
    handleSourceDiff( typeInfoID, null );
  }

  public void handleSourceDiff( String fullyQualifiedTypeName, IDatabaseTransaction transaction )
  {
    // A bare type name is wrapped as a TYPEREF feature ID.
    handleSourceDiff( new FeatureInfoID( IFeatureInfoId.FeatureType.TYPEREF, fullyQualifiedTypeName ), transaction );
  }

  private void handleSourceDiff( ITypeInfo typeInfo, IDatabaseTransaction transaction )
  {
    handleSourceDiff( FeatureInfoID.generateID( typeInfo ), transaction );
  }

  @Override
  public void handleSourceDiff( IFeatureInfoId typeInfoID, IDatabaseTransaction givenTransaction )
  {
    String typeName = typeInfoID.getFeatureName().toString();
    Throwable throwable = null;
    try
    {
      // Everything from the type lookup through the commit runs while the type-system lock is
      // held; the finally block releases it on success or failure.
      TypeSystem.lock();
    // May be null when the type no longer exists; the diffs still run, and derived-type handling
    // below is skipped.
    ITypeInfo typeInfo = TypeInfoDatabaseUtil.getTypeInfoIfExists(typeInfoID.getFeatureName());
      if( shouldDiff( typeInfo, typeInfoID ) )
      {
        SourceCodeModifiedOperation.DatabaseOperationsCache cache =
          new SourceCodeModifiedOperation.DatabaseOperationsCache( (FeatureInfoID)typeInfoID );

        FeatureInfoRecordSetDiff featureInfoRecordSetDiff = FeatureInfoRecordSetDiff.diff( _finder, typeInfo, typeName, true );
        InheritanceRecordSetDiff inheritanceRecordSetDiff = InheritanceRecordSetDiff.diff( _inheritanceFinder, typeInfo, typeName );

        // Each step runs first for the feature diff and then for the inheritance diff, in the
        // order remove, mark, add, offsets, fingerprint, all feeding the same cache.
        RemoveRecordsImpactedByRemovalOfFeatureOperation.INSTANCE.operate( _finder, _inheritanceFinder, featureInfoRecordSetDiff, cache );
        RemoveRecordsImpactedByRemovalOfFeatureOperation.INSTANCE.operate( _inheritanceFinder, inheritanceRecordSetDiff, cache );

        MarkAsNeedsProcessingTypesAffectedByEditOperation.INSTANCE.operate( _finder, _inheritanceFinder, featureInfoRecordSetDiff, cache );
        MarkAsNeedsProcessingTypesAffectedByEditOperation.INSTANCE.operate( _inheritanceFinder, inheritanceRecordSetDiff, cache );

        AddRecordsImpactedByAdditionOfFeatureOperation.INSTANCE.operate( _finder, _inheritanceFinder, featureInfoRecordSetDiff, cache );
        AddRecordsImpactedByAdditionOfFeatureOperation.INSTANCE.operate( _inheritanceFinder, inheritanceRecordSetDiff, cache );

        UpdateChangedOffsetsOperation.INSTANCE.operate( _finder, _inheritanceFinder, featureInfoRecordSetDiff, cache );
        UpdateChangedOffsetsOperation.INSTANCE.operate( _inheritanceFinder, inheritanceRecordSetDiff, cache );

        UpdateFingerprintOperation.INSTANCE.operate( _finder, _inheritanceFinder, featureInfoRecordSetDiff, cache );
        UpdateFingerprintOperation.INSTANCE.operate( _inheritanceFinder, inheritanceRecordSetDiff, cache );

        if( typeInfo != null )
        {
          ITypeLoader typeLoader = typeInfo.getOwnersType().getTypeLoader();
          if( typeLoader instanceof IDerivableTypeLoader )
          {
            List<IType> derivedTypes = ((IDerivableTypeLoader)typeLoader).getDerivedTypes( typeInfo.getOwnersType() );
            for( IType derivedType : derivedTypes )
            {
              if( isIndexable( derivedType ) )
              {
                // Recurses with the given transaction, so a derived type's changes join it; with
                // none given, each indexable derived type commits before this type's own changes.
                handleSourceDiff( derivedType.getTypeInfo(), givenTransaction );
              }
              else
              {
                // Mark the types that use or own records of the derived type as needing to be diffed
                Set<FeatureInfoRecord> usages = _finder.findUsages( derivedType.getTypeInfo() );
                usages.addAll( _finder.findOwnedRecords( derivedType.getTypeInfo() ) );

                Set<FeatureInfoID> usingTypes = new HashSet<FeatureInfoID>();
                for( FeatureInfoRecord usage : usages )
                {
                  // Each usage contributes its enclosing feature ID; the set collapses several
                  // usages inside one type into a single flag.
                  usingTypes.add( usage.getQualifyingEnclosingFeatureInfoID() );
                }
                cache.addTypesThatNeedToBeDiffed( usingTypes );
              }
            }
          }
        }

        // With a caller's transaction nothing is committed here; the caller owns the commit or
        // rollback.
        commitTransaction( givenTransaction, cache );
      }
    }
    catch( Throwable t )
    {
      // The FeatureInfoRecordSetDiff cache is cleared after the lock is released, and the error is
      // rethrown then.
      throwable = t;
    }
    finally
    {
      TypeSystem.unlock();
    }
    // Runs after unlock: Errors and RuntimeExceptions are rethrown as they are, and any other
    // throwable is wrapped in a RuntimeException.
    if( throwable != null )
    {
      FeatureInfoRecordSetDiff.clearCache();
      if( throwable instanceof Error )
      {
        throw (Error)throwable;
      }
      throw throwable instanceof RuntimeException ? (RuntimeException)throwable : new RuntimeException( throwable );
    }
  }

  @Override
  public void notifyStartupComplete()
  {
    // Startup may be marked complete only once.
    assert !_startupComplete;
    _startupComplete = true;
    _startupCacheOfDiffedTypeNames = null;
  }

  @Override
  public void diffTypesThatNeedProcessing()
  {
    // Clears the needs-to-be-diffed flag (false) on the types this operation returns; the raw Set
    // cast adapts the element type to the database method's parameter.
    Set<FeatureInfoID> types = DiffTypesThatNeedProcessingOperation.INSTANCE.operate( _finder, this );
    try
    {
      _database.updateNeedsToBeDiffed( (Set)types, false );
    }
    catch( SQLException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  public void markErrantTypesAsNeedsProcessing()
  {
    SourceCodeModifiedOperation.DatabaseOperationsCache cache =
      new SourceCodeModifiedOperation.DatabaseOperationsCache( null );

    Set<ITypeInfoFingerprintRecord> typeInfoFingerprintRecords = _finder.findErrantTypes();
    for( ITypeInfoFingerprintRecord typeInfoFingerprintRecord : typeInfoFingerprintRecords )
    {
      // Errant types are queued for re-diffing and flagged in a transaction opened and closed
      // right here.
      cache.addTypeThatNeedsToBeDiffed( (FeatureInfoID)typeInfoFingerprintRecord.getTypeInfoID() );
    }
    commitTransaction( null, cache );
  }

  private boolean shouldDiff( ITypeInfo typeInfo, IFeatureInfoId typeInfoID )
  {
    try
    {
      // A ClassNotFoundException anywhere in the cause chain makes this return true, so a type
      // whose class cannot load is still diffed.
      IType type = TypeSystem.getByFullName( typeInfoID.getFeatureName().toString() );
      boolean diffable = isIndexable( type ) &&
                         (areFingerprintsDifferent( typeInfo, typeInfoID ) || isErrant( typeInfoID ));
      // After startup, or for a non-diffable type, the result stands. During startup a diffable
      // type returns true only the first time its name is seen: two calls return true, then false.
      if( !diffable || _startupCacheOfDiffedTypeNames == null )
      {
        return diffable;
      }
      else
      {
        if( !_startupCacheOfDiffedTypeNames.contains( type.getName() ) )
        {
          _startupCacheOfDiffedTypeNames.add( type.getName() );
          return diffable;
        }
        else
        {
          return false;
        }
      }
    }
    catch( RuntimeException e )
    {
      if( GosuExceptionUtil.findExceptionCause( e ) instanceof ClassNotFoundException )
      {
        return true;
      }
      throw e;
    }
  }

  static boolean isIndexable( IType type )
  {
    ITypeLoader typeLoader = type.getTypeLoader();
    // All three must hold: an indexable type, an indexable loader, and the loader agreeing to
    // index this name.
    return
      type instanceof ITypeInfoDatabaseIndexableType &&
      typeLoader instanceof ITypeInfoDatabaseIndexableTypeLoader &&
      ((ITypeInfoDatabaseIndexableTypeLoader)typeLoader).shouldIndex( type.getName() );
  }

  private boolean isErrant( IFeatureInfoId typeInfoID )
  {
    ITypeInfoFingerprintRecord typeInfoFingerprintRecord = _database.getFingerprintDBHandler().findFingerprint( typeInfoID );
    // shouldDiff reaches this only when areFingerprintsDifferent returned false, which requires a
    // non-null record.
    return typeInfoFingerprintRecord.isErrant();
  }

  boolean areFingerprintsDifferent( ITypeInfo typeInfo, IFeatureInfoId typeInfoID )
  {
    ITypeInfoFingerprintRecord typeInfoFingerprintRecord = _database.getFingerprintDBHandler().findFingerprint( typeInfoID );
    // A missing fingerprint record, a needs-to-be-diffed flag, or no fingerprint from the type
    // system each force a diff; otherwise the stored hex string is compared with the current FP64
    // in hex.
    if( typeInfoFingerprintRecord == null || typeInfoFingerprintRecord.isNeedsToBeDiffed() )
    {
      return true;
    }
    String fingerprintInDatabase = typeInfoFingerprintRecord.getFingerprint();

    FP64 fingerprint = TypeInfoDatabaseUtil.getFingerprintFromTypeSystem( typeInfo );
    if( fingerprint == null )
    {
      return true;
    }
    String fingerprintOnDisk = fingerprint.toHexString();
    return !fingerprintInDatabase.equals( fingerprintOnDisk );
  }

  private void commitTransaction( IDatabaseTransaction givenTransaction, SourceCodeModifiedOperation.DatabaseOperationsCache cache )
  {
    IDatabaseTransaction transaction;
    // Only a transaction opened here is committed or rolled back here.
    if( givenTransaction == null )
    {
      transaction = _database.startDatabaseTransaction();
    }
    else
    {
      transaction = givenTransaction;
    }
    // Set on any exception, so the finally block rolls back a transaction it opened instead of
    // committing it.
    boolean failed = false;
    try
    {
      cache.performOperations( transaction );
    }
    catch( SQLException e )
    {
      failed = true;
      throw new RuntimeException( e );
    }
    catch( RuntimeException | Error e )
    {
      failed = true;
      throw e;
    }
    finally
    {
      if( givenTransaction == null )
      {
        try
        {
          if( failed )
          {
            transaction.rollback();
          }
          else
          {
            transaction.commit();
          }
        }
        catch( SQLException e )
        {
          throw new RuntimeException( e );
        }
      }
    }
  }

  boolean verifyAssertion( FeatureInfoID typeInfoID )
  {
    // Compares the database's records for the type with the set held in
    // FeatureInfoRecordSetDiff.lastFeatureInfoRecords; a null cached set skips the check.
    Set<FeatureInfoRecord> recordsInSource = _finder.findRecordsInSource( typeInfoID );
    if( FeatureInfoRecordSetDiff.lastFeatureInfoRecords != null &&
      !recordsInSource.equals( FeatureInfoRecordSetDiff.lastFeatureInfoRecords ) )
    {
      StringBuilder message = new StringBuilder();
      // Sizes decide which one-sided difference to report; equal sizes with unequal sets means
      // each side holds records the other lacks.
      if( FeatureInfoRecordSetDiff.lastFeatureInfoRecords.size() > recordsInSource.size() )
      {
        message.append( "There are more items in the cache than in the database\n" );
        printDifference( message, FeatureInfoRecordSetDiff.lastFeatureInfoRecords, recordsInSource );
      }
      else if( FeatureInfoRecordSetDiff.lastFeatureInfoRecords.size() < recordsInSource.size() )
      {
        message.append( "There are more items in the database than in the cache\n" );
        printDifference( message, recordsInSource, FeatureInfoRecordSetDiff.lastFeatureInfoRecords );
      }
      else
      {
        message.append( "There were differences on both sides. In database, but not in cache:\n" );
        printDifference( message, recordsInSource, FeatureInfoRecordSetDiff.lastFeatureInfoRecords );
        message.append( "In cache, but not in database:\n" );
        printDifference( message, FeatureInfoRecordSetDiff.lastFeatureInfoRecords, recordsInSource );
      }
      // The database set replaces the cached one before the assertion fires, so a later check
      // compares against it.
      FeatureInfoRecordSetDiff.lastFeatureInfoRecords = recordsInSource;
      assert false : "The assertion that the items in the cache match what is in the database failed:\n" + message;
    }
    // Returns true on every path that completes, so the method can sit inside an assert statement.
    return true;
  }

  private void printDifference( StringBuilder message, Set<FeatureInfoRecord> set1, Set<FeatureInfoRecord> set2 )
  {
    // Copies set1 and removes set2, leaving both inputs unchanged; each leftover record is printed
    // as its text followed by (line:column).
    Set<FeatureInfoRecord> onlyInSet1 = new HashSet<FeatureInfoRecord>();
    onlyInSet1.addAll( set1 );
    onlyInSet1.removeAll( set2 );
    for( FeatureInfoRecord record : onlyInSet1 )
    {
      message.append( record ).append( "(" ).append( record.getLineNumber() ).append( ":" ).append( record.getColumnNumber() ).append( ")\n" );
    }
  }
}
