/*
 * Compares the type fingerprint records stored in the database with a set of records found on
 * disk, and sorts types into removed, added and modified. The database records are fetched once on
 * first use and cached as an unmodifiable set. The removed and added results are also computed
 * once, so later calls return the first result whatever recordsOnDisk they are given.
 * findModifiedTypes starts from every database record and adds the records enclosing usages of
 * removed types, flagging those enclosing IDs to be diffed. It then subtracts the removed, added
 * and on-disk records, and uses the other two finders for the first two subtractions.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.ITypeInfoFingerprintRecord;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TypeInfoFingerprintRecordFinderImpl implements TypeInfoFingerprintRecordFinder
{

  private final ITypeInfoDatabase _database;
  private Set<ITypeInfoFingerprintRecord> _allTypeInfoFingerprintRecords;
  private Set<ITypeInfoFingerprintRecord> _newlyRemovedTypes;
  private Set<ITypeInfoFingerprintRecord> _newlyAddedTypes;

  public TypeInfoFingerprintRecordFinderImpl( ITypeInfoDatabase database )
  {
    _database = database;
    _allTypeInfoFingerprintRecords = null;
    _newlyRemovedTypes = null;
    _newlyAddedTypes = null;
  }

  @Override
  public Set<ITypeInfoFingerprintRecord> findNewlyRemovedTypes( Set<ITypeInfoFingerprintRecord> recordsOnDisk )
  {
    // The null check makes this a memo: the first caller's recordsOnDisk decides the result for
    // good.
    if( _newlyRemovedTypes == null )
    {
      fetchTypeInfoFingerprintRecordsIfNeeded();
      Map<IFeatureInfoId, ITypeInfoFingerprintRecord> typeInfosInDB = convertToMapOfFeatureInfoIDToRecord( _allTypeInfoFingerprintRecords );
      Set<IFeatureInfoId> typeInfosOnDisk = convertToSetOfFeatureInfoIDs( recordsOnDisk );
      // Removing keys from the keySet drops their map entries, which leaves database IDs absent on
      // disk; for example DB {A,B,C} and disk {B,C,D} give {A}.
      typeInfosInDB.keySet().removeAll( typeInfosOnDisk );
      _newlyRemovedTypes = new HashSet<ITypeInfoFingerprintRecord>( typeInfosInDB.values() );
    }
    return Collections.unmodifiableSet( _newlyRemovedTypes );
  }

  @Override
  public Set<ITypeInfoFingerprintRecord> findNewlyAddedTypes( Set<ITypeInfoFingerprintRecord> recordsOnDisk )
  {
    if( _newlyAddedTypes == null )
    {
      fetchTypeInfoFingerprintRecordsIfNeeded();
      Map<IFeatureInfoId, ITypeInfoFingerprintRecord> typeInfosOnDisk = convertToMapOfFeatureInfoIDToRecord( recordsOnDisk );
      Set<IFeatureInfoId> typeInfosInDB = convertToSetOfFeatureInfoIDs( _allTypeInfoFingerprintRecords );
      // The same difference run the other way: DB {A,B,C} and disk {B,C,D} give {D}.
      typeInfosOnDisk.keySet().removeAll( typeInfosInDB );
      _newlyAddedTypes = new HashSet<ITypeInfoFingerprintRecord>( typeInfosOnDisk.values() );
    }
    return Collections.unmodifiableSet( _newlyAddedTypes );
  }

  @Override
  public Set<ITypeInfoFingerprintRecord> findModifiedTypes( Set<ITypeInfoFingerprintRecord> recordsOnDisk, Set<ITypeInfoFingerprintRecord> newlyRemovedTypes )
  {
    fetchTypeInfoFingerprintRecordsIfNeeded();
    // Copied because the cached set is unmodifiable, while the records of usages are added to this
    // one below.
    Set<ITypeInfoFingerprintRecord> records = new HashSet<ITypeInfoFingerprintRecord>( _allTypeInfoFingerprintRecords );
    Map<IFeatureInfoId, ITypeInfoFingerprintRecord> map = convertToMapOfFeatureInfoIDToRecord( records );

    // mark all usages of any newly removed records as needing to be rechecked for compile errors
    Set<IFeatureInfoId> modified = new HashSet<IFeatureInfoId>();
    try
    {
      for( ITypeInfoFingerprintRecord removedType : newlyRemovedTypes )
      {
        IFeatureInfoId id;
        // Names containing '$' are resolved by lookup as a TYPEREF with '$' turned into '.', for
        // example "a.Outer$Inner" becomes "a.Outer.Inner"; a failed lookup yields null and the
        // type is skipped.
        if( removedType.getTypeInfoIDFeatureName().toString().contains("$") )
        {
          // have to do a lookup here, just replace the $ and wing it
          id = _database.getFeatureInfoIDDBHandler().
            findFeatureInfoId(removedType.getTypeInfoIDFeatureName().toString().replace('$', '.'), IFeatureInfoId.FeatureType.TYPEREF);
        }
        else
        {
          id = removedType.getTypeInfoID();
        }
        if( id != null )
        {
          Set<IFeatureInfoRecord> usages = _database.getFeatureInfoRecordDBHandler().
            findUsages( id, Collections.emptySet(), Collections.emptyList() );
          for( IFeatureInfoRecord usage : usages )
          {
            // add to all records to diff
            if( usage.getQualifyingEnclosingFeatureInfoID() != null )
            {
              // The enclosing feature's database record is added, so it stays in the result unless
              // a later subtraction removes it.
              records.add( map.get( usage.getQualifyingEnclosingFeatureInfoID() ) );
              modified.add( usage.getQualifyingEnclosingFeatureInfoID() );
            }
          }
        }
      }

      // Writes the needs-to-be-diffed flag for every collected enclosing ID in a single call,
      // which runs even when the set is empty.
      _database.updateNeedsToBeDiffed( modified, true );
    }
    catch( SQLException e )
    {
      // SQL failures surface as unchecked exceptions, so callers need no throws clause.
      throw new RuntimeException( e );
    }

    records.removeAll( findNewlyRemovedTypes( recordsOnDisk ) );
    records.removeAll( findNewlyAddedTypes( recordsOnDisk ) );
    // Subtracting the disk records leaves only those database records with no equal counterpart on
    // disk, plus any added usage enclosers.
    records.removeAll( recordsOnDisk );
    return records;
  }

  private void fetchTypeInfoFingerprintRecordsIfNeeded()
  {
    if( _allTypeInfoFingerprintRecords == null )
    {
      try
      {
        // Wrapped so that no method can change the cached database snapshot.
        _allTypeInfoFingerprintRecords = Collections.unmodifiableSet( _database.getAllTypeInfoFingerprintRecords() );
      }
      catch( SQLException e )
      {
        throw new RuntimeException( e );
      }
    }
  }

  private Map<IFeatureInfoId, ITypeInfoFingerprintRecord> convertToMapOfFeatureInfoIDToRecord( Set<ITypeInfoFingerprintRecord> records )
  {
    Map<IFeatureInfoId, ITypeInfoFingerprintRecord> typeInfoFingerprintRecords = new HashMap<IFeatureInfoId, ITypeInfoFingerprintRecord>();
    for( ITypeInfoFingerprintRecord record : records )
    {
      // The assertion only runs with assertions enabled; otherwise, when two records share an ID,
      // the later one silently replaces the earlier.
      ITypeInfoFingerprintRecord previous = typeInfoFingerprintRecords.put( record.getTypeInfoID(), record );
      assert previous == null: record.toString();
    }
    return typeInfoFingerprintRecords;
  }

  private Set<IFeatureInfoId> convertToSetOfFeatureInfoIDs( Set<ITypeInfoFingerprintRecord> records )
  {
    Set<IFeatureInfoId> typeInfoIDs = new HashSet<IFeatureInfoId>();
    for( ITypeInfoFingerprintRecord record : records )
    {
      // As above, a duplicate ID is only reported when assertions are enabled; otherwise it is
      // collapsed.
      boolean inserted = typeInfoIDs.add( record.getTypeInfoID() );
      assert inserted : record.toString();
    }
    return typeInfoIDs;
  }
}
