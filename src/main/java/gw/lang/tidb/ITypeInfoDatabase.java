/*
 * Entry point to the database: lifecycle steps (stop, upgrade, drop, statistics, indices, cache
 * size), record writes made directly or through a transaction, and access to the per-table
 * handlers.
 */
package gw.lang.tidb;

import gw.util.IProgressCallback;

import java.sql.SQLException;
import java.util.Set;

/**
 * The stored feature ids, feature info records, inheritance and fingerprint records.
 */
public interface ITypeInfoDatabase
{
  enum ProcessingMode
  {
    REGULAR,
    CACHE_AGGRESSIVE
  }

  void stopDatabase() throws SQLException;

  void upgradeIfNeeded() throws SQLException;

  void dropDatabase();

  void updateOptimizerStatistics() throws SQLException;

  void createIndices( IProgressCallback progress ) throws SQLException;

  void setLargeCacheSize() throws SQLException;

  void clearLargeCacheSize() throws SQLException;

  void setProcessingMode( ProcessingMode processingMode );

  <T extends IRecord> void add( Set<T> records ) throws SQLException;

  /**
   * Removes whole types; in the tests their feature info records then stop appearing in
   * findUsages.
   */
  void removeTypes( Set<ITypeInfoFingerprintRecord> records ) throws SQLException;

  int updateNeedsToBeDiffed( Set<IFeatureInfoId> records, boolean newValue ) throws SQLException;

  /**
   * The tests expect only one open transaction at a time. Both a second start and a direct add
   * throw IllegalStateException until the first is committed or rolled back.
   */
  IDatabaseTransaction startDatabaseTransaction();

  Set<? extends ITypeInfoFingerprintRecord> getAllTypeInfoFingerprintRecords() throws SQLException;

  IFeatureInfoDbHandler getFeatureInfoIDDBHandler();

  IFeatureInfoRecordDbHandler getFeatureInfoRecordDBHandler();

  ITypeInfoFingerprintRecordDbHandler getFingerprintDBHandler();
}
