/*
 * Manages the record table's lifecycle (startup at a location, create, drop, indices, cleanup) and
 * its writes and queries, which take feature ids rather than parse elements.
 */
package gw.lang.tidb;

import gw.util.IProgressCallback;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Stores the feature info records.
 */
public interface IFeatureInfoRecordDbHandler
{
  void startup( String location );

  void cleanup();

  void createTable();

  void dropTable();

  boolean doesTableMatch();

  void createIndices( IProgressCallback progress );

  int getNumIndices();

  boolean add( Set<IFeatureInfoRecord> records );

  void remove( Set<IFeatureInfoRecord> records );

  void removeRecordsForTypes( Set<ITypeInfoFingerprintRecord> records );

  boolean updatePosition( Set<? extends IFeatureInfoRecordPositionUpdate> records ) throws SQLException;

  /**
   * The tests call this with an empty owning set and an empty extra list. They expect no records
   * for a method whose only type was removed, even after 1000 new rows fill the file.
   */
  Set<IFeatureInfoRecord> findUsages( IFeatureInfoId mainFeatureInfoID, Set<IFeatureInfoId> owningTypes, List<IFeatureInfoId> additionalFeaturesToSearch );

  Set<IFeatureInfoRecord> findRecordsInSource( IFeatureInfoId typeInfoID );

  Set<IFeatureInfoRecord> findEnclosedRecords( IFeatureInfoId enclosingFeatureInfoID, IFeatureInfoId qualifyingEnclosingFeatureInfoID );

  Set<IFeatureInfoRecord> findOwnedRecords( IFeatureInfoId owningFeatureInfoID );

  /**
   * Returns a single record even though it is given a set of features to find.
   */
  IFeatureInfoRecord findDeclarations( IFeatureInfoId owningType, Set<IFeatureInfoId> featuresToFind );

  Set<IFeatureInfoRecord> findDeclByFeatureID( Set<IFeatureInfoId> featureIDs );

  Set<IFeatureInfoRecord> findDeclarationsOnTypes( IFeatureInfoId featureInfoID, Set<IFeatureInfoId> owningTypes );
}
