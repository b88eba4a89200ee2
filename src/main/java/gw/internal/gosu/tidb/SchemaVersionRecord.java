/*
 * Immutable record whose ID is a schema version number; the no-argument constructor uses -1, and
 * CURRENT_SCHEMA_VERSION is what gets written.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.ISchemaVersionRecord;

final class SchemaVersionRecord implements ISchemaVersionRecord
{
  public final static int CURRENT_SCHEMA_VERSION = 27;
  private final int _schemaVersion;

  public SchemaVersionRecord()
  {
    this( -1 );
  }

  public SchemaVersionRecord( int schemaVersion )
  {
    _schemaVersion = schemaVersion;
  }

  @Override
  public Integer getID()
  {
    return _schemaVersion;
  }
}
