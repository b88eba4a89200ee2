/*
 * Touches no database itself. Each operate passes the removed set of its diff to
 * DatabaseOperationsCache, keyed by the record class, and ignores every other part of the diff.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.InheritanceInfoRecordFinder;

/**
 * {@link SourceCodeModifiedOperation Operation} that schedules the removed
 * {@link FeatureInfoRecord FIRs} and the removed
 * {@link InheritanceRecord IRs} for deletion.
 */
class RemoveRecordsImpactedByRemovalOfFeatureOperation
  implements SourceCodeModifiedOperation
{

  /**
   * Shared single instance; the constructor is private and the class keeps no state, so one object
   * serves every caller.
   */
  public static SourceCodeModifiedOperation INSTANCE = new RemoveRecordsImpactedByRemovalOfFeatureOperation();

  private RemoveRecordsImpactedByRemovalOfFeatureOperation() {
  }

  @Override
  public void operate(FeatureInfoRecordFinder finder, InheritanceInfoRecordFinder inheritanceFinder, FeatureInfoRecordSetDiff diff, DatabaseOperationsCache cache) {
    // Added records and the finders are not used; only the removed feature records are passed on.
    cache.addRecordsToDelete(FeatureInfoRecord.class, diff.getRemovedFIRs());
  }

  @Override
  public void operate(InheritanceInfoRecordFinder finder, InheritanceRecordSetDiff diff, DatabaseOperationsCache cache) {
    // Removed inheritance edges go under InheritanceRecord.class, the counterpart of the feature
    // case above.
    cache.addRecordsToDelete(InheritanceRecord.class, diff.getRemovedIRs());
  }

}
