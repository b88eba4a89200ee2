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
    _database = (TypeInfoDatabaseImplH2)database;
  }

  /**
   * The records of the direct subtypes of the given type.
   */
  @Override
  public Set<IInheritanceRecord> findSubtypes( IFeatureInfoId typeInfoID )
  {
    return new HashSet<IInheritanceRecord>( _database.getInheritanceDBHandler().findBySupertype( typeInfoID ) );
  }

  /**
   * The records of the direct supertypes of the given type.
   */
  @Override
  public Set<InheritanceRecord> findDirectSupertypes( IFeatureInfoId typeInfoID )
  {
    return new HashSet<InheritanceRecord>( _database.getInheritanceDBHandler().findBySubtype( typeInfoID ) );
  }

  /**
   * The records of all ancestors of the named type, walked transitively.
   */
  @Override
  public Set<InheritanceRecord> findSupertypes( String typeName )
  {
    Set<InheritanceRecord> result = new HashSet<InheritanceRecord>();
    Set<IFeatureInfoId> visited = new HashSet<IFeatureInfoId>();
    Deque<IFeatureInfoId> toVisit = new ArrayDeque<IFeatureInfoId>();
    IFeatureInfoId start = new FeatureInfoID( IFeatureInfoId.FeatureType.TYPEREF, typeName );
    visited.add( start );
    toVisit.add( start );
    while( !toVisit.isEmpty() )
    {
      for( InheritanceRecord record : _database.getInheritanceDBHandler().findBySubtype( toVisit.remove() ) )
      {
        result.add( record );
        if( visited.add( record.getSupertypeTypeInfoID() ) )
        {
          toVisit.add( record.getSupertypeTypeInfoID() );
        }
      }
    }
    return result;
  }

  /**
   * The records of the direct subtypes of the given type, or, when recursive, of all its
   * descendants.
   */
  @Override
  public Set<InheritanceRecord> findDerivedClasses( IFeatureInfoId typeInfoID, boolean recursive )
  {
    if( !recursive )
    {
      return new HashSet<InheritanceRecord>( _database.getInheritanceDBHandler().findBySupertype( typeInfoID ) );
    }
    Set<InheritanceRecord> result = new HashSet<InheritanceRecord>();
    Set<IFeatureInfoId> visited = new HashSet<IFeatureInfoId>();
    Deque<IFeatureInfoId> toVisit = new ArrayDeque<IFeatureInfoId>();
    visited.add( typeInfoID );
    toVisit.add( typeInfoID );
    while( !toVisit.isEmpty() )
    {
      for( InheritanceRecord record : _database.getInheritanceDBHandler().findBySupertype( toVisit.remove() ) )
      {
        result.add( record );
        if( visited.add( record.getSubtypeTypeInfoID() ) )
        {
          toVisit.add( record.getSubtypeTypeInfoID() );
        }
      }
    }
    return result;
  }
}
