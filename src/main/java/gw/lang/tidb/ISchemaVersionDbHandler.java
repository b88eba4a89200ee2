/*
 * Table and column names that the tests use to rewrite the stored schema version.
 */
package gw.lang.tidb;

public interface ISchemaVersionDbHandler
{
  static final String SVR_TABLE_NAME = "ST_SCHEMAVERSIONRECORD";
  static final String ID_COLUMN = "ID";
}
