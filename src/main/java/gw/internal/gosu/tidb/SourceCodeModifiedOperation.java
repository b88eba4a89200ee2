/*
 * Defines the steps run when a type's source changes, each taking the feature-record or
 * inheritance-record diff together with the finders. Each step is handed a shared
 * DatabaseOperationsCache to record its database effects in. The cache groups inserts and deletes
 * by record class and collects position updates and types to flag for re-diffing.
 * performOperations then applies everything to one transaction in a fixed order: deletes, inserts,
 * position updates, and finally the needs-to-be-diffed flags.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IDatabaseTransaction;
import gw.lang.tidb.IRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

interface SourceCodeModifiedOperation
{
  /**
   * Variant for the feature-record diff; it gets both finders because feature changes can affect
   * inheritance records.
   */
  void operate( FeatureInfoRecordFinder finder,
                InheritanceInfoRecordFinder inheritanceFinder,
                FeatureInfoRecordSetDiff featureInfoRecordSetDiff,
                DatabaseOperationsCache cache );

  /**
   * Variant for the inheritance-record diff, which needs only the inheritance finder.
   */
  void operate( InheritanceInfoRecordFinder inheritanceFinder,
                InheritanceRecordSetDiff inheritanceRecordSetDiff,
                DatabaseOperationsCache cache );

  final class DatabaseOperationsCache
  {
    /**
     * ID of the type whose change produced this batch; markErrantTypesAsNeedsProcessing passes
     * null, because its batch is not tied to one type.
     */
    private final FeatureInfoID _typeInfoID;
    /**
     * Keyed by record class, so performOperations hands each class's records to the transaction as
     * a separate batch.
     */
    private final Map<Class<? extends IRecord>, Set<? extends IRecord>> _recordsToInsert;
    private final Map<Class<? extends IRecord>, Set<? extends IRecord>> _recordsToDelete;
    private final Set<FeatureInfoRecordPositionUpdate> _recordsToUpdateDueToChangedOffset;
    private final Set<FeatureInfoID> _typesThatNeedToBeDiffed;

    public DatabaseOperationsCache( FeatureInfoID typeInfoID )
    {
      _typeInfoID = typeInfoID;
      _recordsToInsert = new HashMap<Class<? extends IRecord>, Set<? extends IRecord>>();
      _recordsToDelete = new HashMap<Class<? extends IRecord>, Set<? extends IRecord>>();
      _recordsToUpdateDueToChangedOffset = new HashSet<FeatureInfoRecordPositionUpdate>();
      _typesThatNeedToBeDiffed = new HashSet<FeatureInfoID>();
    }

    public FeatureInfoID getTypeInfoID()
    {
      return _typeInfoID;
    }

    public <T extends IRecord> void addRecordsToInsert( Class<T> clazz, Set<T> records )
    {
      //noinspection SuspiciousMethodCalls
      if( !records.isEmpty() )
      {
        // Empty input is skipped, so no empty batch entry is created; records of the same key
        // class merge into one set, and equal records collapse.
        Set<T> set = (Set<T>)_recordsToInsert.get( clazz );
        if( set == null )
        {
          set = new HashSet<T>();
          _recordsToInsert.put( clazz, set );
        }
        set.addAll( records );
      }
    }

    public <T extends IRecord> void addRecordsToDelete( Class<T> clazz, Set<T> records )
    {
      //noinspection SuspiciousMethodCalls
      if( !records.isEmpty() )
      {
        Set<T> set = (Set<T>)_recordsToDelete.get( clazz );
        if( set == null )
        {
          set = new HashSet<T>();
          _recordsToDelete.put( clazz, set );
        }
        set.addAll( records );
      }
    }

    public <T extends IRecord> void addRecordsToInsert( T... records )
    {
      for( T record : records )
      {
        //noinspection unchecked
        Set<T> set = (Set<T>)_recordsToInsert.get( record.getClass() );
        if( set == null )
        {
          set = new HashSet<T>();
          _recordsToInsert.put( record.getClass(), set );
        }
        set.add( record );
      }
    }


    public <T extends IRecord> void addRecordsToDelete( T... records )
    {
      for( T record : records )
      {
        //noinspection unchecked
        Set<T> set = (Set<T>)_recordsToDelete.get( record.getClass() );
        if( set == null )
        {
          set = new HashSet<T>();
          _recordsToDelete.put( record.getClass(), set );
        }
        set.add( record );
      }
    }

    public void addRecordsToUpdateDueToChangedOffset( Set<FeatureInfoRecordPositionUpdate> records )
    {
      _recordsToUpdateDueToChangedOffset.addAll( records );
    }

    public void addTypeThatNeedsToBeDiffed( FeatureInfoID typeInfoID )
    {
      _typesThatNeedToBeDiffed.add( typeInfoID );
    }

    public void addTypesThatNeedToBeDiffed( Set<FeatureInfoID> typeInfoIDs )
    {
      _typesThatNeedToBeDiffed.addAll( typeInfoIDs );
    }

    public Set<IRecord> getRecordsToInsert()
    {
      // Flattens every class's records into a fresh set, so changing the result does not alter the
      // cache.
      Set<IRecord> set = new HashSet<IRecord>();
      for( Set<? extends IRecord> records : _recordsToInsert.values() )
      {
        set.addAll( records );
      }
      return set;
    }

    public Set<IRecord> getRecordsToDelete()
    {
      Set<IRecord> set = new HashSet<IRecord>();
      for( Set<? extends IRecord> records : _recordsToDelete.values() )
      {
        set.addAll( records );
      }
      return set;
    }

    public Set<FeatureInfoRecordPositionUpdate> getRecordsToUpdateDueToChangedOffset()
    {
      // Returns the live set; adding to it changes what performOperations writes.
      return _recordsToUpdateDueToChangedOffset;
    }

    public Set<FeatureInfoID> getTypesThatNeedToBeDiffed()
    {
      return _typesThatNeedToBeDiffed;
    }

    public void performOperations( IDatabaseTransaction transaction ) throws SQLException
    {
      // Deletes run before inserts, so a record queued for both removal and insertion is present
      // afterwards.
      for( Set<? extends IRecord> records : _recordsToDelete.values() )
      {
        transaction.remove( records );
      }
      for( Set<? extends IRecord> records : _recordsToInsert.values() )
      {
        transaction.add( records );
      }
      transaction.updatePosition( _recordsToUpdateDueToChangedOffset );
      // Flags every collected type with needs-to-be-diffed set to true; this call is made even
      // when the set is empty.
      transaction.updateNeedsToBeDiffed( _typesThatNeedToBeDiffed, true );
    }
  }
}
