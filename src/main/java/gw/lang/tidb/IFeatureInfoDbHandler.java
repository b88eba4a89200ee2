/*
 * Persists feature ids and looks them up by numeric id, by full name together with feature type,
 * or by relative name.
 */
package gw.lang.tidb;

import java.sql.SQLException;
import java.util.Set;

/**
 * Stores the feature ids.
 */
public interface IFeatureInfoDbHandler
{
  boolean add( Set<IFeatureInfoId> records );

  IFeatureInfoId findFeatureInfoId( Integer id ) throws SQLException;

  IFeatureInfoId findFeatureInfoId( String fqnFeatureName, IFeatureInfoId.FeatureType type ) throws SQLException;

  Set findFeatureInfoIds( String fqnRelativeName ) throws SQLException;

  int getLastFeatureInfoID();
}
