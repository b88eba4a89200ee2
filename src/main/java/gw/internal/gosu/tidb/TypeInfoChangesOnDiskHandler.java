/*
 * Contract for scanning disk for changed type info and processing it, with or without a staged
 * progress callback.
 */
package gw.internal.gosu.tidb;

import gw.util.IStagedProgressCallback;

import java.sql.SQLException;

interface TypeInfoChangesOnDiskHandler
{
  boolean scanDiskAndProcessChanges() throws SQLException;

  boolean scanDiskAndProcessChanges( IStagedProgressCallback progressCallback ) throws SQLException;
}
