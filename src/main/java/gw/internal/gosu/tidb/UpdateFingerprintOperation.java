/*
 * Recomputes the fingerprint of the cache's current type from the type system and queues deletes
 * and inserts so that its stored fingerprint record matches the new one. Inheritance diffs are
 * ignored.
 */
package gw.internal.gosu.tidb;

import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;
import gw.util.fingerprint.FP64;

class UpdateFingerprintOperation implements SourceCodeModifiedOperation
{
  public static SourceCodeModifiedOperation INSTANCE = new UpdateFingerprintOperation();

  private UpdateFingerprintOperation()
  {
  }

  @Override
  public void operate( FeatureInfoRecordFinder finder, InheritanceInfoRecordFinder inheritanceFinder, FeatureInfoRecordSetDiff diff, DatabaseOperationsCache cache )
  {
    FeatureInfoID typeInfoID = cache.getTypeInfoID();
    ITypeInfoFingerprintRecord oldRecord = finder.findFingerprint( typeInfoID );
    FP64 fingerprint = TypeInfoDatabaseUtil.getFingerprintFromTypeSystem(typeInfoID);
    TypeInfoFingerprintRecord newRecord;
    // A null fingerprint means no new record, so any stored record is only deleted.
    if( fingerprint == null )
    {
      newRecord = null;
    }
    else
    {
      boolean errant = false;
      try
      {
        IType iType = TypeSystem.getByFullName( typeInfoID.getFeatureName().toString() );
        // The type is marked errant when it is not valid; if the lookup throws, errant stays
        // false.
        errant = !iType.isValid();
      }
      catch( Exception e )
      {
        // nothing much we can do here...
      }
      // The third constructor argument is always false here.
      newRecord = new TypeInfoFingerprintRecord( typeInfoID, fingerprint, false, errant );
    }
    if( oldRecord == null )
    {
      if( newRecord != null )
      {
        cache.addRecordsToInsert( newRecord );
      }
    }
    else
    {
      if( newRecord == null )
      {
        cache.addRecordsToDelete( oldRecord );
      }
      else if( !oldRecord.equals( newRecord ) || oldRecord.isErrant() != newRecord.isErrant() )
      {
        cache.addRecordsToDelete( oldRecord );
        cache.addRecordsToInsert( newRecord );
      }
    }
  }

  @Override
  public void operate(InheritanceInfoRecordFinder finder, InheritanceRecordSetDiff diff, DatabaseOperationsCache cache){
    // no op
  }
}
