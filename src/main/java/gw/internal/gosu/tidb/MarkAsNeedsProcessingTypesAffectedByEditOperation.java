/*
 * Turns a type's feature diff and inheritance diff into a set of other types to re-diff, which it
 * hands to DatabaseOperationsCache.addTypesThatNeedToBeDiffed. The feature path looks up the
 * usages of each changed declaration. The inheritance path takes every descendant of the edited
 * type. Both leave out the edited type itself, whose id comes from the cache.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IInheritanceRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;

import java.util.HashSet;
import java.util.Set;

/**
 * Stateless singleton. It queues for re-diff the other types that use a feature declared or
 * undeclared by the edit, and, when the edited type's supertypes changed, its derived classes.
 */
class MarkAsNeedsProcessingTypesAffectedByEditOperation implements SourceCodeModifiedOperation
{
  public static SourceCodeModifiedOperation INSTANCE = new MarkAsNeedsProcessingTypesAffectedByEditOperation();

  private MarkAsNeedsProcessingTypesAffectedByEditOperation()
  {
  }

  @Override
  public void operate( FeatureInfoRecordFinder finder, InheritanceInfoRecordFinder inheritanceFinder, FeatureInfoRecordSetDiff diff, DatabaseOperationsCache cache )
  {
    // Added and removed records are treated alike, because a declaration that appears and one that
    // vanishes both affect their users.
    Set<FeatureInfoRecord> changedRecords = new HashSet<FeatureInfoRecord>( diff.getRemovedFIRs() );
    changedRecords.addAll( diff.getAddedFIRs() );

    Set<FeatureInfoID> types = new HashSet<FeatureInfoID>();
    for( FeatureInfoRecord record : changedRecords )
    {
      // Only declarations have usages to look up; READ records are skipped.
      if( record.getDefUse() == IFeatureInfoRecord.DefUse.DECL )
      {
        for( IFeatureInfoRecord usage : finder.findUsages( record ) )
        {
          // The type enclosing each usage is queued, not the usage's own feature.
          addIfOtherType( types, (FeatureInfoID)usage.getQualifyingEnclosingFeatureInfoID(), cache );
        }
      }
    }
    cache.addTypesThatNeedToBeDiffed( types );
  }

  @Override
  public void operate( InheritanceInfoRecordFinder inheritanceFinder, InheritanceRecordSetDiff diff, DatabaseOperationsCache cache )
  {
    // Nothing is queued when the direct supertypes are unchanged.
    if( !diff.getAddedIRs().isEmpty() || !diff.getRemovedIRs().isEmpty() )
    {
      Set<FeatureInfoID> types = new HashSet<FeatureInfoID>();
      // The lookup is recursive, so grandchildren and deeper descendants are queued, not just
      // direct subtypes.
      for( IInheritanceRecord derivedClass : inheritanceFinder.findDerivedClasses( cache.getTypeInfoID(), true ) )
      {
        addIfOtherType( types, (FeatureInfoID)derivedClass.getSubtypeTypeInfoID(), cache );
      }
      cache.addTypesThatNeedToBeDiffed( types );
    }
  }

  private static void addIfOtherType( Set<FeatureInfoID> types, FeatureInfoID type, DatabaseOperationsCache cache )
  {
    // Leaves out null and the edited type, which a cycle in the inheritance rows could otherwise
    // bring back.
    if( type != null && !type.equals( cache.getTypeInfoID() ) )
    {
      types.add( type );
    }
  }
}
