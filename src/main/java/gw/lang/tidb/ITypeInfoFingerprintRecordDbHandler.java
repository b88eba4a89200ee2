/*
 * Looks up the stored fingerprint record of one type by its id.
 */
package gw.lang.tidb;

/**
 * Stores the fingerprint records.
 */
public interface ITypeInfoFingerprintRecordDbHandler
{
  ITypeInfoFingerprintRecord findFingerprint( IFeatureInfoId typeInfoID );
}
