/*
 * Stores schema version numbers in a one-column integer table, filling in the hooks that
 * H2DBHandler calls: table name, create SQL, column list, index lists and row mapping. Each result
 * row becomes a SchemaVersionRecord built from its first column. insertSchemaVersion writes
 * CURRENT_SCHEMA_VERSION through add, which binds one ID per row on the insert statement obtained
 * from constructInsertStatementIfNotCached. schemaVersionsDoNotMatch reads every row back through
 * findAllSchemaVersions and compares one of them with the version it is given.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IRecord;
import gw.lang.tidb.ISchemaVersionDbHandler;
import gw.lang.tidb.ISchemaVersionRecord;
import gw.util.GosuStringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SchemaVersionDBHandler extends H2DBHandler implements ISchemaVersionDbHandler
{
  public SchemaVersionDBHandler( TypeInfoDatabaseImplH2 database )
  {
    super( database );
  }

  @Override
  protected String getTableName()
  {
    return SVR_TABLE_NAME;
  }

  @Override
  protected StringBuilder getCreateTableSQL()
  {
    StringBuilder strbuf = new StringBuilder();
    strbuf.append( "CREATE TABLE " ).append( SVR_TABLE_NAME ).append( " (" );
    // The only column is the version number; getColumns and makeRecordFromResultSet both depend on
    // it being column 1.
    strbuf.append( ID_COLUMN ).append( " INTEGER" );
    strbuf.append( ")" );
    return strbuf;
  }

  @Override
  protected String[] getColumns()
  {
    return new String[]{ID_COLUMN};
  }

  @Override
  protected IRecord makeRecordFromResultSet( ResultSet resultSet ) throws SQLException
  {
    // Column 1 is the ID column, because getColumns lists nothing else.
    return new SchemaVersionRecord( resultSet.getInt( 1 ) );
  }

  @Override
  protected List<List<String>> getIndices()
  {
    // No indices on this table, which agrees with getNumIndices returning 0.
    List<List<String>> indices = new ArrayList<List<String>>();
    return Collections.unmodifiableList( indices );
  }

  @Override
  protected List<List<String>> getUniqueIndices()
  {
    // No unique index either, so inserting the same version twice stores two rows.
    List<List<String>> uniqueIndices = new ArrayList<List<String>>();
    return Collections.unmodifiableList( uniqueIndices );
  }

  public int getNumIndices()
  {
    return 0;
  }

  public boolean add( Set<ISchemaVersionRecord> records )
  {
    try
    {
      // The statement may be reused across calls, so its parameters are cleared before each row
      // and again in the finally block.
      PreparedStatement statement = constructInsertStatementIfNotCached();
      boolean failed = false;
      try
      {
        for( ISchemaVersionRecord record : records )
        {
          statement.clearParameters();
          statement.setInt( 1, record.getID() );

          try
          {
            // One executeUpdate per record, so a set of three versions runs three single-row
            // inserts.
            int numInserted = statement.executeUpdate();
            assert numInserted == 1;
          }
          catch( SQLException e )
          {
            // The flag is set just before the rethrow, so a call that completes returns false and
            // a failed insert surfaces as a RuntimeException.
            failed = true;
            throw e;
          }
        }
      }
      finally
      {
        statement.clearParameters();
      }
      return failed;
    }
    catch( SQLException e )
    {
      throw new RuntimeException( e );
    }
  }

  public Set<SchemaVersionRecord> findAllSchemaVersions()
  {
    try
    {
      StringBuilder query = new StringBuilder();
      // Produces "SELECT <columns> FROM <table>", which here selects only the ID column.
      query.append( "SELECT " )
        .append( GosuStringUtil.join( ",", getColumns() ) );
      query.append( " FROM " )
        .append( getTableName() );
      PreparedStatement statement = getOrCreateCachedStatement( query );
      return query( statement );
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }

  public void insertSchemaVersion() throws SQLException
  {
    // Writes CURRENT_SCHEMA_VERSION as a single row; SQL errors arrive wrapped in RuntimeException
    // by add.
    SchemaVersionRecord record = new SchemaVersionRecord( SchemaVersionRecord.CURRENT_SCHEMA_VERSION );
    Set<ISchemaVersionRecord> records = new HashSet<ISchemaVersionRecord>();
    records.add( record );
    add( records );
  }

  public boolean schemaVersionsDoNotMatch( int currentSchemaVersion ) throws SQLException
  {
    Set<SchemaVersionRecord> schemaVersionRecords = findAllSchemaVersions();
    // True when there are no rows or the first row from the set differs; for example, a stored 26
    // checked against 27 gives true. With several rows, the set's iteration order decides which
    // one is compared.
    return schemaVersionRecords == null ||
           schemaVersionRecords.isEmpty() ||
           schemaVersionRecords.iterator().next().getID() != currentSchemaVersion;
  }

  public void remove( Set<ISchemaVersionRecord> records )
  {
    removeFromDB( records );
  }
}
