/*
 * Answers direct and transitive inheritance queries by reading InheritanceRecordDBHandler rows
 * through the database passed in. Direct queries go straight to findBySupertype or findBySubtype.
 * Transitive queries go through walk, which repeats those lookups breadth-first and gathers every
 * edge it meets. The finder holds nothing but the database, so every call reads the rows as they
 * are at that moment.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IInheritanceRecord;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.InheritanceInfoRecordFinder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Answers inheritance queries from the database's inheritance records. The constructor casts its
 * argument to TypeInfoDatabaseImplH2, like FeatureInfoRecordFinderImpl does.
 */
public class InheritanceInfoRecordFinderImpl implements InheritanceInfoRecordFinder
{
  private final TypeInfoDatabaseImplH2 _database;

  public InheritanceInfoRecordFinderImpl( ITypeInfoDatabase database )
  {
    // Any other ITypeInfoDatabase implementation fails here with a ClassCastException.
    _database = (TypeInfoDatabaseImplH2)database;
  }

  /**
   * The records of the direct subtypes of the given type.
   */
  @Override
  public Set<IInheritanceRecord> findSubtypes( IFeatureInfoId typeInfoID )
  {
    // The handler's result is copied into a new set whose element type is IInheritanceRecord, the
    // type this method returns.
    return new HashSet<IInheritanceRecord>( _database.getInheritanceDBHandler().findBySupertype( typeInfoID ) );
  }

  /**
   * The records of the direct supertypes of the given type.
   */
  @Override
  public Set<InheritanceRecord> findDirectSupertypes( IFeatureInfoId typeInfoID )
  {
    return _database.getInheritanceDBHandler().findBySubtype( typeInfoID );
  }

  /**
   * The records of all ancestors of the named type, walked transitively.
   */
  @Override
  public Set<InheritanceRecord> findSupertypes( String typeName )
  {
    // Only a name is given, so the start id is built as a TYPEREF feature id; a name with no
    // persisted id yields an empty set from the first lookup.
    return walk( new FeatureInfoID( IFeatureInfoId.FeatureType.TYPEREF, typeName ), true );
  }

  /**
   * The records of the direct subtypes of the given type, or, when recursive, of all its
   * descendants.
   */
  @Override
  public Set<InheritanceRecord> findDerivedClasses( IFeatureInfoId typeInfoID, boolean recursive )
  {
    return recursive ? walk( typeInfoID, false ) : _database.getInheritanceDBHandler().findBySupertype( typeInfoID );
  }

  /**
   * Breadth-first from start towards its supertypes or its subtypes; each type is visited once, so
   * a cycle ends the walk.
   */
  private Set<InheritanceRecord> walk( IFeatureInfoId start, boolean towardsSupertypes )
  {
    InheritanceRecordDBHandler handler = _database.getInheritanceDBHandler();
    Set<InheritanceRecord> result = new HashSet<InheritanceRecord>();
    Set<IFeatureInfoId> visited = new HashSet<IFeatureInfoId>();
    Deque<IFeatureInfoId> toVisit = new ArrayDeque<IFeatureInfoId>();
    // Marking start as visited before the loop keeps a cycle that leads back to it from queuing it
    // a second time.
    visited.add( start );
    toVisit.add( start );
    while( !toVisit.isEmpty() )
    {
      IFeatureInfoId type = toVisit.remove();
      for( InheritanceRecord record : towardsSupertypes ? handler.findBySubtype( type ) : handler.findBySupertype( type ) )
      {
        // Every edge is kept even when its far end was already seen, so a diamond keeps both edges
        // into the shared ancestor.
        result.add( record );
        IFeatureInfoId next = towardsSupertypes ? record.getSupertypeTypeInfoID() : record.getSubtypeTypeInfoID();
        if( visited.add( next ) )
        {
          toVisit.add( next );
        }
      }
    }
    return result;
  }
}
