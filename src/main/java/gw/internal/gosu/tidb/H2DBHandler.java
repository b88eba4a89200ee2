/*
 * Base class for the H2 table handlers: subclasses supply the table's name, DDL, columns, indices
 * and row-to-record mapping. The shared code runs queries, inserts and deletes through prepared
 * statements cached per SQL text. A cached statement is prepared again when it is closed or
 * belongs to a connection other than the database's current one. startup, cleanup, createTable and
 * dropTable each close the cache first. Deletes go either by the first column matched against a
 * record's getID, or by a type-id column resolved through the feature info id finder. SQL and
 * reflection failures are rethrown as RuntimeException.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.util.IProgressCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of the handlers that keep one kind of record in one H2 table. A subclass describes the
 * table (name, CREATE TABLE text, columns, indices) and turns rows into records; this class runs
 * the SQL on the database's current connection. Nothing here commits: TypeInfoDatabaseImplH2
 * commits or rolls back.
 */
public abstract class H2DBHandler
{
  /**
   * The owning database, which supplies the current connection and the feature info id finder.
   */
  private final TypeInfoDatabaseImplH2 _database;
  /**
   * One prepared statement per SQL text, closed by cleanup().
   */
  private final Map<String, PreparedStatement> _statementCache = new HashMap<String, PreparedStatement>();

  protected H2DBHandler( TypeInfoDatabaseImplH2 database )
  {
    _database = database;
  }

  protected abstract String getTableName();

  protected abstract StringBuilder getCreateTableSQL();

  /**
   * The table's columns, in the order the SELECT lists and the insert statement use. The first
   * column is the one removeFromDB matches against a record's getID().
   */
  protected abstract String[] getColumns();

  protected abstract IRecord makeRecordFromResultSet( ResultSet resultSet ) throws SQLException;

  protected abstract List<List<String>> getIndices();

  protected abstract List<List<String>> getUniqueIndices();

  TypeInfoDatabaseImplH2 getDatabase()
  {
    return _database;
  }

  Connection getConnection()
  {
    return _database.getConnection();
  }

  // ---- life cycle ----

  /**
   * Called once the database's connection exists. Statements cached for an earlier connection are
   * dropped.
   */
  public void startup( String location )
  {
    // location is not used here. Only the statement cache is reset.
    closeCachedStatements();
  }

  public void cleanup()
  {
    closeCachedStatements();
  }

  public void createTable()
  {
    // No statement prepared before the table was created or dropped is reused afterwards.
    closeCachedStatements();
    execute( getCreateTableSQL().toString() );
  }

  /**
   * Drops the table if it exists.
   */
  public void dropTable()
  {
    closeCachedStatements();
    execute( "DROP TABLE IF EXISTS " + getTableName() );
  }

  /**
   * True when the table exists and has exactly the columns of getColumns() (in any order). Names
   * are compared upper-case, the way H2 stores unquoted identifiers.
   */
  public boolean doesTableMatch()
  {
    Set<String> expected = new HashSet<String>();
    for( String column : getColumns() )
    {
      expected.add( column.toUpperCase( Locale.ROOT ) );
    }
    Set<String> actual = new HashSet<String>();
    int count = 0;
    // The table name is bound as a parameter and upper-cased, and TABLE_SCHEMA = SCHEMA() limits
    // the match to the connection's current schema.
    try( PreparedStatement statement = getConnection().prepareStatement(
      "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ?" ) )
    {
      statement.setString( 1, getTableName().toUpperCase( Locale.ROOT ) );
      try( ResultSet resultSet = statement.executeQuery() )
      {
        while( resultSet.next() )
        {
          actual.add( resultSet.getString( 1 ).toUpperCase( Locale.ROOT ) );
          count++;
        }
      }
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
    // actual is a set, so duplicate names would collapse. Comparing the row count as well catches
    // that. A missing table yields no rows and so fails unless getColumns is empty.
    return count == expected.size() && actual.equals( expected );
  }

  /**
   * Creates the plain and unique indices that do not exist yet, so it may run on every start. The
   * progress, when given, advances by one per index.
   */
  public void createIndices( IProgressCallback progress )
  {
    int i = 0;
    for( List<String> columns : getIndices() )
    {
      // Index names come from list position, for example TABLE_IDX_0, TABLE_IDX_1. IF NOT EXISTS
      // checks only the name, so reordering getIndices leaves an older index under a reused name.
      createIndex( "CREATE INDEX IF NOT EXISTS ", getTableName() + "_IDX_" + i++, columns, progress );
    }
    i = 0;
    for( List<String> columns : getUniqueIndices() )
    {
      createIndex( "CREATE UNIQUE INDEX IF NOT EXISTS ", getTableName() + "_UIDX_" + i++, columns, progress );
    }
  }

  private void createIndex( String createIndex, String indexName, List<String> columns, IProgressCallback progress )
  {
    execute( createIndex + indexName + " ON " + getTableName() + " (" + String.join( ",", columns ) + ")" );
    if( progress != null )
    {
      // Advances one step from the callback's current progress value.
      progress.updateProgress( progress.getProgress() + 1, "Creating index " + indexName, new String[0] );
    }
  }

  // ---- helpers for subclasses ----

  PreparedStatement getOrCreateCachedStatement( StringBuilder query ) throws SQLException
  {
    String sql = query.toString();
    PreparedStatement statement = _statementCache.get( sql );
    // A statement is prepared again when it is missing, closed, or prepared on a connection other
    // than the current one. The new statement replaces the cached entry.
    if( statement == null || statement.isClosed() || statement.getConnection() != getConnection() )
    {
      statement = getConnection().prepareStatement( sql );
      _statementCache.put( sql, statement );
    }
    return statement;
  }

  /**
   * Runs the query and makes one record per row.
   */
  @SuppressWarnings( "unchecked" )
  <T extends IRecord> Set<T> query( PreparedStatement statement ) throws SQLException
  {
    Set<T> records = new HashSet<T>();
    try( ResultSet resultSet = statement.executeQuery() )
    {
      while( resultSet.next() )
      {
        // Records go into a HashSet, so rows that map to equal records collapse into one.
        records.add( (T)makeRecordFromResultSet( resultSet ) );
      }
    }
    return records;
  }

  /**
   * "INSERT INTO table (columns of getColumns()) VALUES (?,...)", cached like the others.
   */
  PreparedStatement constructInsertStatementIfNotCached() throws SQLException
  {
    String[] columns = getColumns();
    StringBuilder sql = new StringBuilder();
    sql.append( "INSERT INTO " ).append( getTableName() );
    sql.append( " (" ).append( String.join( ",", columns ) ).append( ") VALUES (" );
    for( int i = 0; i < columns.length; i++ )
    {
      // One placeholder per column, so three columns give VALUES (?,?,?).
      sql.append( i == 0 ? "?" : ",?" );
    }
    sql.append( ")" );
    return getOrCreateCachedStatement( sql );
  }

  /**
   * Deletes each record's row: the row whose first column equals the record's getID().
   */
  void removeFromDB( Set<? extends IRecord> records )
  {
    if( records.isEmpty() )
    {
      return;
    }
    StringBuilder sql = new StringBuilder();
    // Matches the first column of getColumns against the record's ID value.
    sql.append( "DELETE FROM " ).append( getTableName() ).append( " WHERE " ).append( getColumns()[0] ).append( " = ?" );
    try
    {
      PreparedStatement statement = getOrCreateCachedStatement( sql );
      try
      {
        for( IRecord record : records )
        {
          // The ID getter is looked up through TypeInfoDatabaseImplH2.getGetterMethod on the
          // record's own class, so any IRecord type that has one works. An ID with no row deletes
          // nothing.
          Object id = TypeInfoDatabaseImplH2.getGetterMethod( record.getClass(), "ID" ).invoke( record );
          statement.setObject( 1, id );
          statement.executeUpdate();
        }
      }
      finally
      {
        // Clearing in finally means the cached statement holds no bound value when it is next
        // used, even after a failure.
        statement.clearParameters();
      }
    }
    catch( RuntimeException e )
    {
      // Runtime exceptions pass through unwrapped. Checked exceptions from reflection or SQL are
      // wrapped with the table name.
      throw e;
    }
    catch( Exception e )
    {
      throw new RuntimeException( "Could not remove records from " + getTableName() + ": " + e.getMessage(), e );
    }
  }

  /**
   * Deletes the rows whose column holds the type id of one of the records. Types that were never
   * persisted are skipped.
   */
  void removeRowsOfTypes( String column, Set<? extends ITypeInfoFingerprintRecord> records )
  {
    try
    {
      PreparedStatement statement = getOrCreateCachedStatement( new StringBuilder( "DELETE FROM " ).append( getTableName() )
        .append( " WHERE " ).append( column ).append( " = ?" ) );
      try
      {
        for( ITypeInfoFingerprintRecord record : records )
        {
          // A null id means the type was never persisted, so there is no row to delete.
          Integer id = findPersistedID( record.getTypeInfoID() );
          if( id != null )
          {
            statement.setInt( 1, id );
            statement.executeUpdate();
          }
        }
      }
      finally
      {
        statement.clearParameters();
      }
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }

  /**
   * The numeric id of a persisted feature info id: its own when it has one, otherwise the one
   * stored for an equal id. Null when the id is null or not persisted.
   */
  Integer findPersistedID( IFeatureInfoId id )
  {
    if( id == null )
    {
      return null;
    }
    // A numeric id already set on the object is returned without asking the finder.
    if( id.getID() != null )
    {
      return id.getID();
    }
    FeatureInfoID persisted = getDatabase().getFeatureInfoIDFinder().getPersistedFeatureInfoID( id );
    return persisted == null ? null : persisted.getID();
  }

  /**
   * The numeric id of a feature info id, stored now if it is new.
   */
  int getOrCreatePersistedID( IFeatureInfoId id )
  {
    if( id.getID() != null )
    {
      return id.getID();
    }
    // getOrCreateID may insert a new id row, which becomes permanent only when the database
    // commits.
    return getDatabase().getFeatureInfoIDFinder().getOrCreateID( id ).getID();
  }

  /**
   * Null for an empty set, the element of a one-element set; more elements are an error.
   */
  <T extends IRecord> T returnOnlyRecordOrThrow( Set<T> records )
  {
    if( records.isEmpty() )
    {
      return null;
    }
    if( records.size() == 1 )
    {
      return records.iterator().next();
    }
    // The message lists every record through its toString.
    StringBuilder message = new StringBuilder( "Algorithm error: Exactly one record expected, but got " );
    message.append( records.size() ).append( ":\n" );
    for( T record : records )
    {
      message.append( record ).append( "\n" );
    }
    throw new IllegalStateException( message.toString() );
  }

  private void execute( String sql )
  {
    // A plain statement is created and closed for each DDL call, and it is never cached.
    try( Statement statement = getConnection().createStatement() )
    {
      statement.execute( sql );
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage() + " in " + sql, e );
    }
  }

  private void closeCachedStatements()
  {
    for( PreparedStatement statement : _statementCache.values() )
    {
      try
      {
        // Close failures are ignored so one bad statement does not stop the rest from closing and
        // the cache from clearing.
        statement.close();
      }
      catch( SQLException e )
      {
        // the connection may already be closed; nothing left to release
      }
    }
    _statementCache.clear();
  }
}
