/*
 * Compares the inheritance edges stored for a type, which it reads through an
 * InheritanceInfoRecordFinder, with the edges that TypeInfoDatabaseUtil derives from the type
 * system now. It keeps both set differences for the operations that act on them.
 */
package gw.internal.gosu.tidb;

import gw.lang.reflect.ITypeInfo;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IInheritanceRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The difference between a type's stored direct supertypes and its current ones.
 */
final class InheritanceRecordSetDiff
{
  private final Set<InheritanceRecord> _addedIRs;
  private final Set<InheritanceRecord> _removedIRs;

  private InheritanceRecordSetDiff( Set<InheritanceRecord> addedIRs, Set<InheritanceRecord> removedIRs )
  {
    _addedIRs = addedIRs;
    _removedIRs = removedIRs;
  }

  static InheritanceRecordSetDiff diff( InheritanceInfoRecordFinder finder, ITypeInfo typeInfo, String typeName )
  {
    Set<InheritanceRecord> oldRecords = new HashSet<InheritanceRecord>();
    // The stored edges are those in which the named type is the subtype; each is cast to
    // InheritanceRecord so that set equality uses its two ids.
    for( IInheritanceRecord record : finder.findDirectSupertypes( new FeatureInfoID( IFeatureInfoId.FeatureType.TYPEREF, typeName ) ) )
    {
      oldRecords.add( (InheritanceRecord)record );
    }

    Set<InheritanceRecord> newRecords;
    if( typeInfo == null )
    {
      // A null type info means the type no longer exists, so every stored edge ends up in the
      // removed set.
      newRecords = Collections.emptySet();
    }
    else
    {
      newRecords = TypeInfoDatabaseUtil.getInheritanceRecords( typeInfo.getOwnersType() );
    }

    // Example: old {A←C, I←C} and new {B←C, I←C} give added {B←C} and removed {A←C}; an unchanged
    // edge lands in neither set.
    Set<InheritanceRecord> added = new HashSet<InheritanceRecord>( newRecords );
    added.removeAll( oldRecords );
    Set<InheritanceRecord> removed = new HashSet<InheritanceRecord>( oldRecords );
    removed.removeAll( newRecords );
    return new InheritanceRecordSetDiff( added, removed );
  }

  public Set<InheritanceRecord> getAddedIRs()
  {
    return _addedIRs;
  }

  public Set<InheritanceRecord> getRemovedIRs()
  {
    return _removedIRs;
  }
}
