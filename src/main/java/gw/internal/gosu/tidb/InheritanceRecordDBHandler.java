/*
 * Maps InheritanceRecord objects to rows of a two-column H2 table through the H2DBHandler base,
 * which supplies the cached statements, the numeric id mapping and query. Writers turn each
 * FeatureInfoID into its numeric id before binding. Readers look the id up first and return an
 * empty set when there is none. findBy serves both lookup directions, with the column as its
 * parameter.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the direct inheritance pairs (supertype id, subtype id), with an index on each column.
 * SQL failures are thrown as RuntimeExceptions.
 */
public class InheritanceRecordDBHandler extends H2DBHandler
{
  /**
   * Derived from the class's simple name and uppercased, so renaming InheritanceRecord renames the
   * table.
   */
  static final String TABLE_NAME = ( "st_" + InheritanceRecord.class.getSimpleName() ).toUpperCase();
  /**
   * Column names are uppercased to match the way H2 stores unquoted identifiers.
   */
  static final String SUPERTYPE_ID_COLUMN = "SupertypeTypeInfoID".toUpperCase();
  static final String SUBTYPE_ID_COLUMN = "SubtypeTypeInfoID".toUpperCase();

  public InheritanceRecordDBHandler( TypeInfoDatabaseImplH2 database )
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
    sql.append( SUPERTYPE_ID_COLUMN ).append( " INTEGER NOT NULL," );
    sql.append( SUBTYPE_ID_COLUMN ).append( " INTEGER NOT NULL" );
    sql.append( ")" );
    return sql;
  }

  @Override
  protected String[] getColumns()
  {
    return new String[]{SUPERTYPE_ID_COLUMN, SUBTYPE_ID_COLUMN};
  }

  @Override
  protected IRecord makeRecordFromResultSet( ResultSet resultSet ) throws SQLException
  {
    // Turns the two stored integer ids back into FeatureInfoID objects.
    return new InheritanceRecord( getDatabase().getFeatureInfoIDFromResultSet( resultSet, SUPERTYPE_ID_COLUMN ),
                                  getDatabase().getFeatureInfoIDFromResultSet( resultSet, SUBTYPE_ID_COLUMN ) );
  }

  @Override
  protected List<List<String>> getIndices()
  {
    // One single-column index per direction, one for findBySupertype and one for findBySubtype.
    return Arrays.asList( Arrays.asList( SUPERTYPE_ID_COLUMN ), Arrays.asList( SUBTYPE_ID_COLUMN ) );
  }

  @Override
  protected List<List<String>> getUniqueIndices()
  {
    // There is no unique index, so adding the same pair twice stores two rows, and the DELETE in
    // remove then deletes both.
    return Collections.emptyList();
  }

  public int getNumIndices()
  {
    // Matches the two entries in getIndices.
    return 2;
  }

  /**
   * Inserts one row per record; type ids without a numeric id get one. Returns false (a failure
   * is thrown).
   */
  public boolean add( Set<InheritanceRecord> records )
  {
    try
    {
      PreparedStatement statement = constructInsertStatementIfNotCached();
      try
      {
        for( InheritanceRecord record : records )
        {
          // Binds the supertype at 1 and the subtype at 2, the order getColumns lists them in; a
          // type seen for the first time is given a numeric id here.
          statement.setInt( 1, getOrCreatePersistedID( record.getSupertypeTypeInfoID() ) );
          statement.setInt( 2, getOrCreatePersistedID( record.getSubtypeTypeInfoID() ) );
          statement.executeUpdate();
        }
      }
      finally
      {
        // Clears the bound values even when an update throws, so no old parameters stay on the
        // statement.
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
   * Deletes the rows matching both ids of each record. Records with an unpersisted type are
   * skipped.
   */
  public void remove( Set<InheritanceRecord> records )
  {
    try
    {
      PreparedStatement statement = getOrCreateCachedStatement( new StringBuilder( "DELETE FROM " ).append( TABLE_NAME )
        .append( " WHERE " ).append( SUPERTYPE_ID_COLUMN ).append( " = ? AND " ).append( SUBTYPE_ID_COLUMN ).append( " = ?" ) );
      try
      {
        for( InheritanceRecord record : records )
        {
          Integer supertypeId = findPersistedID( record.getSupertypeTypeInfoID() );
          Integer subtypeId = findPersistedID( record.getSubtypeTypeInfoID() );
          // A type with no numeric id can have no rows, so there is nothing to delete for it.
          if( supertypeId != null && subtypeId != null )
          {
            statement.setInt( 1, supertypeId );
            statement.setInt( 2, subtypeId );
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
   * Deletes the rows whose subtype is one of the given types (their supertype links).
   */
  public void removeRecordsForTypes( Set<ITypeInfoFingerprintRecord> records )
  {
    // Rows in which these types are the supertype stay.
    removeRowsOfTypes( SUBTYPE_ID_COLUMN, records );
  }

  /**
   * The records of the direct subtypes of a type; empty when the type is not persisted.
   */
  public Set<InheritanceRecord> findBySupertype( IFeatureInfoId supertype )
  {
    return findBy( SUPERTYPE_ID_COLUMN, supertype );
  }

  /**
   * The records of the direct supertypes of a type; empty when the type is not persisted.
   */
  public Set<InheritanceRecord> findBySubtype( IFeatureInfoId subtype )
  {
    return findBy( SUBTYPE_ID_COLUMN, subtype );
  }

  private Set<InheritanceRecord> findBy( String column, IFeatureInfoId typeInfoID )
  {
    // The id is only looked up, not created, so a query never adds ids for unknown types.
    Integer id = findPersistedID( typeInfoID );
    if( id == null )
    {
      return new HashSet<InheritanceRecord>();
    }
    try
    {
      // The column name is joined into the SQL text; only the two constants from findBySupertype
      // and findBySubtype are ever passed in.
      PreparedStatement statement = getOrCreateCachedStatement( new StringBuilder( "SELECT " ).append( String.join( ",", getColumns() ) )
        .append( " FROM " ).append( TABLE_NAME ).append( " WHERE " ).append( column ).append( " = ?" ) );
      statement.setInt( 1, id );
      return query( statement );
    }
    catch( SQLException e )
    {
      throw new RuntimeException( "Database error: " + e.getMessage(), e );
    }
  }
}
