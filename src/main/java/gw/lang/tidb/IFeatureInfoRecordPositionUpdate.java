/*
 * Pairs a stored record with the record it became after an edit, together with its new source
 * span.
 */
package gw.lang.tidb;

/**
 * A stored record and the position it moved to.
 */
public interface IFeatureInfoRecordPositionUpdate
{
  IFeatureInfoRecord getOldRecord();

  IFeatureInfoRecord getNewRecord();

  int getNewOffsetOfRecord();

  int getNewLengthOfRecord();

  int getNewLineNumber();

  int getNewColumnNumber();
}
