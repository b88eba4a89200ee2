/*
 * Computes how a type's records changed between the database, or the cached last result, and a
 * fresh walk of the type's parse tree. Records equal in both sets (position included) are kept as
 * they are. The rest are grouped by a position-free key. Within each group, old and new records
 * are sorted by offset and paired in order: each pair becomes a position update, and the extras
 * become added or removed records. The resulting set of records for the type is kept in the static
 * cache so the next diff of the same type name can start from it. clearCache drops it.
 */
package gw.internal.gosu.tidb;

import gw.lang.reflect.ITypeInfo;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The difference between a type's stored feature info records and the records of its current parse
 * tree: added records, removed records, and records that only moved (position updates).
 * <p>
 * The records of the last diffed type are kept in lastFeatureInfoRecords, so the next diff of the
 * same type can start from them instead of querying the database. They are the same instances the
 * data file handler writes row numbers into when the diff is applied.
 */
final class FeatureInfoRecordSetDiff
{
  /**
   * Static, so one cache is shared by every caller in the JVM. Names are compared ignoring case.
   */
  static CharSequence lastTypeNameQueried;
  static Set<FeatureInfoRecord> lastFeatureInfoRecords;

  private final Set<FeatureInfoRecord> _addedFIRs;
  private final Set<FeatureInfoRecord> _removedFIRs;
  private final Set<FeatureInfoRecordPositionUpdate> _updatedFIRs;

  private FeatureInfoRecordSetDiff( Set<FeatureInfoRecord> addedFIRs, Set<FeatureInfoRecord> removedFIRs, Set<FeatureInfoRecordPositionUpdate> updatedFIRs )
  {
    _addedFIRs = addedFIRs;
    _removedFIRs = removedFIRs;
    _updatedFIRs = updatedFIRs;
  }

  static void clearCache()
  {
    lastTypeNameQueried = null;
    lastFeatureInfoRecords = null;
  }

  static FeatureInfoRecordSetDiff diff( FeatureInfoRecordFinder finder, ITypeInfo typeInfo, String typeName, boolean useCache )
  {
    Set<FeatureInfoRecord> oldRecords;
    // The cache is used only when the caller asks for it and the cached name equals typeName
    // ignoring case. Otherwise the records are queried through the finder under the type's TYPEREF
    // id.
    if( useCache && lastTypeNameQueried != null && lastFeatureInfoRecords != null &&
        lastTypeNameQueried.toString().equalsIgnoreCase( typeName ) )
    {
      oldRecords = lastFeatureInfoRecords;
    }
    else
    {
      //noinspection unchecked
      oldRecords = finder.findRecordsInSource( new FeatureInfoID( IFeatureInfoId.FeatureType.TYPEREF, typeName ) );
    }

    Set<FeatureInfoRecord> newRecords;
    // A null typeInfo means there are no new records, so every old record ends up removed.
    if( typeInfo == null )
    {
      newRecords = Collections.emptySet();
    }
    else
    {
      //noinspection unchecked
      newRecords = (Set<FeatureInfoRecord>)(Set)TypeInfoDatabaseUtil.visitParseTreeForType( typeInfo.getOwnersType() );
    }

    // The records of the type after this diff is applied.
    Set<FeatureInfoRecord> recordsAfterDiff = new HashSet<FeatureInfoRecord>();

    // Records not in both sets, grouped by everything but their position.
    Map<FeatureInfoRecord, List<FeatureInfoRecord>> oldByKey = new HashMap<FeatureInfoRecord, List<FeatureInfoRecord>>();
    Map<FeatureInfoRecord, List<FeatureInfoRecord>> newByKey = new HashMap<FeatureInfoRecord, List<FeatureInfoRecord>>();
    for( FeatureInfoRecord oldRecord : oldRecords )
    {
      // contains relies on equals, which includes position. An exact match keeps the old instance,
      // which may carry its row number.
      if( newRecords.contains( oldRecord ) )
      {
        recordsAfterDiff.add( oldRecord );
      }
      else
      {
        addToGroup( oldByKey, oldRecord );
      }
    }
    for( FeatureInfoRecord newRecord : newRecords )
    {
      if( !oldRecords.contains( newRecord ) )
      {
        addToGroup( newByKey, newRecord );
      }
    }

    Set<FeatureInfoRecord> added = new HashSet<FeatureInfoRecord>();
    Set<FeatureInfoRecord> removed = new HashSet<FeatureInfoRecord>();
    Set<FeatureInfoRecordPositionUpdate> updated = new HashSet<FeatureInfoRecordPositionUpdate>();
    for( Map.Entry<FeatureInfoRecord, List<FeatureInfoRecord>> entry : newByKey.entrySet() )
    {
      List<FeatureInfoRecord> newGroup = entry.getValue();
      // Removing the group here leaves oldByKey holding only groups that no new record matched.
      List<FeatureInfoRecord> oldGroup = oldByKey.remove( entry.getKey() );
      if( oldGroup == null )
      {
        oldGroup = Collections.emptyList();
      }
      // Pairing by offset, for example: old offsets 40 and 90 with new offset 45 give an update
      // from 40 to 45, and 90 is removed. Old offset 40 with new offsets 45 and 95 give an update
      // from 40 to 45, and 95 is added.
      sortByOffset( newGroup );
      sortByOffset( oldGroup );
      int i = 0;
      for( ; i < newGroup.size() && i < oldGroup.size(); i++ )
      {
        updated.add( new FeatureInfoRecordPositionUpdate( oldGroup.get( i ), newGroup.get( i ) ) );
        // The new record is what stays after the update, so the cache holds the new positions.
        recordsAfterDiff.add( newGroup.get( i ) );
      }
      for( int j = i; j < newGroup.size(); j++ )
      {
        added.add( newGroup.get( j ) );
        recordsAfterDiff.add( newGroup.get( j ) );
      }
      for( int j = i; j < oldGroup.size(); j++ )
      {
        removed.add( oldGroup.get( j ) );
      }
    }
    // Groups with no new counterpart are removed whole.
    for( List<FeatureInfoRecord> oldGroup : oldByKey.values() )
    {
      removed.addAll( oldGroup );
    }

    // The cache is refreshed even when useCache was false.
    lastTypeNameQueried = typeName;
    lastFeatureInfoRecords = recordsAfterDiff;

    return new FeatureInfoRecordSetDiff( added, removed, updated );
  }

  /**
   * The key of a record's group: the record without its position.
   */
  private static void addToGroup( Map<FeatureInfoRecord, List<FeatureInfoRecord>> groups, FeatureInfoRecord record )
  {
    // Positions are -1 and the element is null. Since equals ignores the element, records that
    // differ only in position map to the same key.
    FeatureInfoRecord key = new FeatureInfoRecord( record.getFeatureInfoID(), record.getOwningFeatureInfoID(),
                                                   record.getEnclosingFeatureInfoID(), record.getQualifyingEnclosingFeatureInfoID(),
                                                   record.getDefUse(), null );
    List<FeatureInfoRecord> group = groups.get( key );
    if( group == null )
    {
      group = new ArrayList<FeatureInfoRecord>();
      groups.put( key, group );
    }
    group.add( record );
  }

  private static void sortByOffset( List<FeatureInfoRecord> records )
  {
    Collections.sort( records, new Comparator<FeatureInfoRecord>()
    {
      @Override
      public int compare( FeatureInfoRecord o1, FeatureInfoRecord o2 )
      {
        // Integer.compare avoids overflow from subtraction. Collections.sort is stable, so equal
        // offsets keep their list order.
        return Integer.compare( o1.getOffsetOfRecord(), o2.getOffsetOfRecord() );
      }
    } );
  }

  public Set<FeatureInfoRecord> getAddedFIRs()
  {
    return _addedFIRs;
  }

  public Set<FeatureInfoRecord> getRemovedFIRs()
  {
    return _removedFIRs;
  }

  public Set<FeatureInfoRecordPositionUpdate> getUpdatedFIRs()
  {
    return _updatedFIRs;
  }
}
