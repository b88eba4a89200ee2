/*
 * Groups record writes so they are committed or discarded together. In the tests, records added in
 * a rolled-back transaction never reach the tables, and a committed transaction refuses further
 * writes.
 */
package gw.lang.tidb;

import java.sql.SQLException;
import java.util.Set;

/**
 * The one open unit of work on a type info database; single use.
 */
public interface IDatabaseTransaction
{
  <T extends IRecord> void add( Set<T> records ) throws SQLException;

  <T extends IRecord> void remove( Set<T> records ) throws SQLException;

  void updatePosition( Set<? extends IFeatureInfoRecordPositionUpdate> records ) throws SQLException;

  int updateNeedsToBeDiffed( Set<? extends IFeatureInfoId> records, boolean newValue ) throws SQLException;

  void commit() throws SQLException;

  void rollback() throws SQLException;
}
