/*
 * Gathers the types that the finder reports as needing a diff, passes each type's name to the diff
 * handler, and returns their ids. The class holds no state and is reached through its single
 * INSTANCE.
 */
package gw.internal.gosu.tidb;

import gw.lang.parser.CaseInsensitiveCharSequence;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.SourceDiffHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DiffTypesThatNeedProcessingOperation
{

  public static DiffTypesThatNeedProcessingOperation INSTANCE = new DiffTypesThatNeedProcessingOperation();

  private DiffTypesThatNeedProcessingOperation()
  {
  }

  /**
   * Passes every type the finder reports as needing to be diffed to the
   * diff handler and returns the ids of those types.
   */
  public Set<FeatureInfoID> operate(FeatureInfoRecordFinder finder, SourceDiffHandler diffHandler)
  {
    Set<ITypeInfoFingerprintRecord> typeRecords = finder
      .findTypesThatNeedToBeDiffed();
    // Both collections are sized to the record count; the set drops duplicate ids while the list
    // keeps one name for every record.
    Set<IFeatureInfoId> types = new HashSet<IFeatureInfoId>(typeRecords.size());
    List<CaseInsensitiveCharSequence> typeNames = new ArrayList<CaseInsensitiveCharSequence>(typeRecords.size());
    for (ITypeInfoFingerprintRecord record : typeRecords) {
      IFeatureInfoId typeInfoID = record.getTypeInfoID();
      types.add(typeInfoID);
      typeNames.add(typeInfoID.getFeatureName());
    }

    // The handler is called only after every record has been read, so the finder's result set is
    // fully consumed first.
    for (CaseInsensitiveCharSequence typeName : typeNames) {
      diffHandler.handleSourceDiff(typeName.toString());
    }

    // The double cast through the raw Set hands back the same set object and checks no element, so
    // callers receive whatever IFeatureInfoId instances the records held.
    return (Set<FeatureInfoID>) (Set) types;
  }

}
