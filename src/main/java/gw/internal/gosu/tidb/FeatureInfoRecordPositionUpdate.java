/*
 * Holds a stored record and its repositioned replacement for updatePosition, which finds the row
 * by the old record's ID and writes the new record's ID; the getNew getters read offset, length,
 * line and column from the new record.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoRecordPositionUpdate;

final class FeatureInfoRecordPositionUpdate implements IFeatureInfoRecordPositionUpdate {
  private final FeatureInfoRecord _oldRecord;
  private final FeatureInfoRecord _newRecord;

  public FeatureInfoRecordPositionUpdate(FeatureInfoRecord oldRecord, FeatureInfoRecord newRecord) {
    _oldRecord = oldRecord;
    _newRecord = newRecord;
  }

  public FeatureInfoRecord getOldRecord() {
    return _oldRecord;
  }

  public FeatureInfoRecord getNewRecord() {
    return _newRecord;
  }

  public int getNewOffsetOfRecord() {
    return _newRecord.getOffsetOfRecord();
  }

  public int getNewLengthOfRecord() {
    return _newRecord.getLengthOfRecord();
  }

  public int getNewLineNumber() {
    return _newRecord.getLineNumber();
  }

  public int getNewColumnNumber() {
    return _newRecord.getColumnNumber();
  }
}
