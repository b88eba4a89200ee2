package gw.internal.gosu.tidb;

import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.InheritanceInfoRecordFinder;

/**
 * {@link SourceCodeModifiedOperation Operation} that schedules the newly added
 * {@link FeatureInfoRecord FIRs} and the newly added
 * {@link InheritanceRecord IRs} for insertion.
 */
class AddRecordsImpactedByAdditionOfFeatureOperation
  implements SourceCodeModifiedOperation
{

  /**
   * Shared single instance; the constructor is private and the class keeps no state, so one object
   * serves every caller.
   */
  public static SourceCodeModifiedOperation INSTANCE = new AddRecordsImpactedByAdditionOfFeatureOperation();

  private AddRecordsImpactedByAdditionOfFeatureOperation() {
  }

  @Override
  public void operate(FeatureInfoRecordFinder finder, InheritanceInfoRecordFinder inheritanceFinder, FeatureInfoRecordSetDiff diff, DatabaseOperationsCache cache) {
    // Only the added records are scheduled for insertion here; changed and removed records are
    // left to other operations.
    cache.addRecordsToInsert(FeatureInfoRecord.class, diff.getAddedFIRs());
  }

  @Override
  public void operate(InheritanceInfoRecordFinder finder, InheritanceRecordSetDiff diff, DatabaseOperationsCache cache) {
    cache.addRecordsToInsert(InheritanceRecord.class, diff.getAddedIRs());
  }

}
