/*
 * Splits types into removed, added and modified by comparing the stored fingerprint records with
 * the set read from disk.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.ITypeInfoFingerprintRecord;

import java.util.Set;

/**
 * Compares the fingerprint records in the database with those of the types on disk.
 */
interface TypeInfoFingerprintRecordFinder
{
  Set<ITypeInfoFingerprintRecord> findNewlyRemovedTypes( Set<ITypeInfoFingerprintRecord> recordsOnDisk );

  Set<ITypeInfoFingerprintRecord> findNewlyAddedTypes( Set<ITypeInfoFingerprintRecord> recordsOnDisk );

  /**
   * Receives the set that findNewlyRemovedTypes returned for the same disk records.
   */
  Set<ITypeInfoFingerprintRecord> findModifiedTypes( Set<ITypeInfoFingerprintRecord> recordsOnDisk, Set<ITypeInfoFingerprintRecord> newlyRemovedTypes );
}
