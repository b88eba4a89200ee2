/*
 * Singleton operation that queues a feature diff's updated records in the cache as offset-only
 * updates and does nothing for inheritance diffs.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.InheritanceInfoRecordFinder;

class UpdateChangedOffsetsOperation implements SourceCodeModifiedOperation
{
  /**
   * The constructor is private, so this shared instance is the only one.
   */
  public static SourceCodeModifiedOperation INSTANCE = new UpdateChangedOffsetsOperation();

  private UpdateChangedOffsetsOperation()
  {
  }

  @Override
  public void operate( FeatureInfoRecordFinder finder, InheritanceInfoRecordFinder inheritanceFinder, FeatureInfoRecordSetDiff diff, DatabaseOperationsCache cache )
  {
    cache.addRecordsToUpdateDueToChangedOffset(diff.getUpdatedFIRs());
  }

  @Override
  public void operate(InheritanceInfoRecordFinder finder, InheritanceRecordSetDiff diff, DatabaseOperationsCache cache){
    // no op
  }
}
