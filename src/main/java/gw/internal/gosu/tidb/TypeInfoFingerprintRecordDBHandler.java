/*
 * Stores TypeInfoFingerprintRecord objects in an H2 table through the H2DBHandler base; the type
 * id is held as the numeric id from getOrCreatePersistedID. Writes bind record fields in the order
 * of getColumns, and reads go through query and makeRecordFromResultSet. Lookups call
 * findPersistedID first, and either return null or skip the type when it has no id.
 * findTypesThatNeedToBeDiffed and findErrantTypes select on the two boolean columns, and
 * updateNeedsToBeDiffed sets the first one for many types at once.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecordDbHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Keeps one fingerprint row per type: (type id, fingerprint, needs-to-be-diffed, errant), with a
 * unique index on the type id. SQL failures are thrown as RuntimeExceptions.
 */
public class TypeInfoFingerprintRecordDBHandler extends H2DBHandler implements ITypeInfoFingerprintRecordDbHandler
{
  /**
   * Derived from the record class's simple name, so renaming TypeInfoFingerprintRecord renames the
   * table.
   */
  static final String TABLE_NAME = ( "st_" + TypeInfoFingerprintRecord.class.getSimpleName() ).toUpperCase();
  static final String TYPE_INFO_ID_COLUMN = "TypeInfoID".toUpperCase();
  static final String FINGERPRINT_COLUMN = "Fingerprint".toUpperCase();
  static final String NEEDS_TO_BE_DIFFED_COLUMN = "NeedsToBeDiffed".toUpperCase();
  static final String ERRANT_COLUMN = "Errant".toUpperCase();

  public TypeInfoFingerprintRecordDBHandler( TypeInfoDatabaseImplH2 database )
  {
    super( database );
  }

  @Override
  protected String getTableName()
  {
    return TABLE_NAME;
  }

  @Override
  protected StringBuilder getCreateTableSQL()
  {
    StringBuilder sql = new StringBuilder();
    sql.append( "CREATE TABLE " ).append( TABLE_NAME ).append( " (" );
    sql.append( TYPE_INFO_ID_COLUMN ).append( " INTEGER NOT NULL," );
    // Unlike the other columns this one is nullable; it holds the FP64's hex text.
    sql.append( FINGERPRINT_COLUMN ).append( " VARCHAR(64)," );
    sql.append( NEEDS_TO_BE_DIFFED_COLUMN ).append( " BOOLEAN NOT NULL," );
    sql.append( ERRANT_COLUMN ).append( " BOOLEAN NOT NULL" );
    sql.append( ")" );
    return sql;
  }

  @Override
  protected String[] getColumns()
  {
    return new String[]{TYPE_INFO_ID_COLUMN, FINGERPRINT_COLUMN, NEEDS_TO_BE_DIFFED_COLUMN, ERRANT_COLUMN};
  }

  @Override
  protected IRecord makeRecordFromResultSet( ResultSet resultSet ) throws SQLException
  {
    // Columns are read by name, so their order in the SELECT does not matter here.
    return new TypeInfoFingerprintRecord( getDatabase().getFeatureInfoIDFromResultSet( resultSet, TYPE_INFO_ID_COLUMN ),
                                          resultSet.getString( FINGERPRINT_COLUMN ),
                                          resultSet.getBoolean( NEEDS_TO_BE_DIFFED_COLUMN ),
                                          resultSet.getBoolean( ERRANT_COLUMN ) );
  }

  @Override
  protected List<List<String>> getIndices()
  {
    return Collections.emptyList();
  }

  @Override
  protected List<List<String>> getUniqueIndices()
  {
    // Unique on the type id, so each type has at most one row, and an add for a type that already
    // has a row ends in a RuntimeException.
    return Collections.singletonList( Arrays.asList( TYPE_INFO_ID_COLUMN ) );
  }

  public int getNumIndices()
  {
    // Counts the single unique index, since getIndices is empty.
    return 1;
  }

  /**
   * Inserts one row per record; type ids without a numeric id get one. Returns false (a failure
   * is thrown).
   */
  public boolean add( Set<TypeInfoFingerprintRecord> records )
  {
    try
    {
      PreparedStatement statement = constructInsertStatementIfNotCached();
      try
      {
        for( TypeInfoFingerprintRecord record : records )
        {
          // Binds in the order of getColumns; a type seen for the first time is given a numeric id
          // here.
          statement.setInt( 1, getOrCreatePersistedID( record.getTypeInfoID() ) );
          statement.setString( 2, record.getFingerprint() );
          statement.setBoolean( 3, record.isNeedsToBeDiffed() );
          statement.setBoolean( 4, record.isErrant() );
          statement.executeUpdate();
        }
      }
      finally
      {
        // Clears the bound values even when an insert throws, for example on a duplicate type id.
        statement.clearParameters();
      }
      return false;
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }

  /**
   * Deletes the rows of the records' types. Types that were never persisted are skipped.
   */
  public void remove( Set<? extends ITypeInfoFingerprintRecord> records )
  {
    // Rows are matched on the type id alone, so the records' fingerprints and flags play no part.
    removeRowsOfTypes( TYPE_INFO_ID_COLUMN, records );
  }

  public Set<TypeInfoFingerprintRecord> findAllRecords()
  {
    try
    {
      // An unfiltered select over the whole table.
      return query( getOrCreateCachedStatement( selectAll() ) );
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }

  /**
   * The fingerprint row of a type, or null when the type is not persisted or has no row.
   */
  @Override
  public TypeInfoFingerprintRecord findFingerprint( IFeatureInfoId typeInfoID )
  {
    Integer id = findPersistedID( typeInfoID );
    if( id == null )
    {
      return null;
    }
    try
    {
      // Because of the unique index, this query yields zero rows or one.
      PreparedStatement statement = getOrCreateCachedStatement( selectAll().append( " WHERE " ).append( TYPE_INFO_ID_COLUMN ).append( " = ?" ) );
      statement.setInt( 1, id );
      Set<TypeInfoFingerprintRecord> records = query( statement );
      return returnOnlyRecordOrThrow( records );
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }

  public Set<ITypeInfoFingerprintRecord> findTypesThatNeedToBeDiffed()
  {
    return findWhereTrue( NEEDS_TO_BE_DIFFED_COLUMN );
  }

  public Set<ITypeInfoFingerprintRecord> findErrantTypes()
  {
    return findWhereTrue( ERRANT_COLUMN );
  }

  private Set<ITypeInfoFingerprintRecord> findWhereTrue( String booleanColumn )
  {
    try
    {
      // The column name is joined into the SQL text; only the two boolean column constants are
      // ever passed in.
      return query( getOrCreateCachedStatement( selectAll().append( " WHERE " ).append( booleanColumn ).append( " = TRUE" ) ) );
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }

  /**
   * Sets the needs-to-be-diffed flag of the given types and returns the number of rows whose flag
   * changed. Null ids and types that were never persisted are skipped.
   */
  public int updateNeedsToBeDiffed( Set<? extends IFeatureInfoId> typeInfoIDs, boolean value )
  {
    try
    {
      // The extra "<> ?" condition leaves rows already at the target value untouched, so they add
      // 0 to the count.
      PreparedStatement statement = getOrCreateCachedStatement( new StringBuilder( "UPDATE " ).append( TABLE_NAME )
        .append( " SET " ).append( NEEDS_TO_BE_DIFFED_COLUMN ).append( " = ? WHERE " )
        .append( TYPE_INFO_ID_COLUMN ).append( " = ? AND " ).append( NEEDS_TO_BE_DIFFED_COLUMN ).append( " <> ?" ) );
      int updated = 0;
      try
      {
        for( IFeatureInfoId typeInfoID : typeInfoIDs )
        {
          Integer id = findPersistedID( typeInfoID );
          if( id != null )
          {
            statement.setBoolean( 1, value );
            statement.setInt( 2, id );
            statement.setBoolean( 3, value );
            // Example with value true: X with its flag false, Y with its flag already true, and Z
            // never persisted return 1, because X updates one row, Y matches none and Z is
            // skipped.
            updated += statement.executeUpdate();
          }
        }
      }
      finally
      {
        statement.clearParameters();
      }
      return updated;
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }

  private StringBuilder selectAll()
  {
    // Selects exactly the columns from getColumns, which makeRecordFromResultSet reads by name.
    return new StringBuilder( "SELECT " ).append( String.join( ",", getColumns() ) ).append( " FROM " ).append( TABLE_NAME );
  }
}
