/*
 * Holds the stored schema version, read through getID.
 */
package gw.lang.tidb;

public interface ISchemaVersionRecord extends IRecord
{
  Integer getID();
}
