/*
 * Stores type-info records in an H2 database reached over one JDBC connection, with the tables
 * split across five handlers: schema version, feature-info ids, feature-info records, fingerprints
 * and inheritance. createAndStartDatabase opens the connection and runs "analyze" last; in
 * between, if any handler's table or the stored schema version does not match, it drops the data
 * and rebuilds the tables. The add, remove, updatePosition and updateNeedsToBeDiffed methods each
 * commit or roll back on their own, unless they are called through the object returned by
 * startDatabaseTransaction. That object shares the same connection and sets a flag that blocks
 * other top-level writes until it commits or rolls back. Autocommit is off, so changes persist
 * only through explicit commits.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IDatabaseTransaction;
import gw.lang.tidb.IFeatureInfoDbHandler;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecordDbHandler;
import gw.lang.tidb.IFeatureInfoRecordPositionUpdate;
import gw.lang.tidb.IRecord;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.ITypeInfoDatabaseWithFingerprintRecords;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.util.IProgressCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class TypeInfoDatabaseImplH2 implements ITypeInfoDatabaseWithFingerprintRecords
{
  /**
   * Path prefix for the H2 file URL, or the in-memory database name; in memory, a null location is
   * replaced by "a".
   */
  private final String _h2Location;
  private final boolean _inMemory;
  /**
   * Null before startDatabase and after stopDatabase; startDatabase and stopDatabase test it to
   * decide whether there is work to do.
   */
  private Connection _connection;
  /**
   * True while a DatabaseTransactionImpl is open; checkActiveTransaction then makes top-level
   * writes and new transactions throw.
   */
  private boolean _transactionInProgress;

  /**
   * Created in the field initializer so it exists before the constructor calls setProcessingMode,
   * which delegates to it.
   */
  private final FeatureInfoIDFinder _featureInfoIDFinder = new FeatureInfoIDFinder(this);
  private final IFeatureInfoRecordDbHandler _featureInfoRecordDBHandler;
  private final TypeInfoFingerprintRecordDBHandler _fingerprintDBHandler;
  private final InheritanceRecordDBHandler _inheritanceDBHandler;
  private final SchemaVersionDBHandler _schemaVersionDBHandler;
  private final FeatureInfoH2DBHandler _featureInfoIDDBHandler;

  /**
   * Loads the H2 driver class once, so that DriverManager can resolve "jdbc:h2:" URLs; if the
   * driver is absent, class initialization fails with a RuntimeException.
   */
  static
  {
    try
    {
      Class.forName( "org.h2.Driver" );
    }
    catch( ClassNotFoundException e )
    {
      throw new RuntimeException( e );
    }
  }

  /**
   * Looks up a public no-argument accessor on a record class. A name starting with an uppercase
   * letter gets "get" prepended, so "Name" finds getName, while a lowercase name such as "isValid"
   * is looked up unchanged. An empty name fails at charAt(0), and a missing method becomes a
   * RuntimeException.
   */
  static Method getGetterMethod( Class<? extends IRecord> baseClass, String methodName )
  {
    try
    {
      Method method;
      if( Character.isUpperCase( methodName.charAt( 0 ) ) )
      {
        method = baseClass.getMethod( "get" + methodName );
      }
      else
      {
        method = baseClass.getMethod( methodName );
      }
      return method;
    }
    catch( NoSuchMethodException e )
    {
      throw new RuntimeException( e );
    }
  }

  public static void setMode()
  {
  }

  public static TypeInfoDatabaseImplH2 createAndStartDatabase( String h2Location ) throws SQLException
  {
    return createAndStartDatabase( h2Location, false );
  }

  /**
   * The connection must exist before upgradeIfNeeded inspects the tables, and "analyze" runs last
   * so that its statistics cover any freshly created tables.
   */
  public static TypeInfoDatabaseImplH2 createAndStartDatabase( String h2Location, boolean inMemory ) throws SQLException
  {
    TypeInfoDatabaseImplH2 database = new TypeInfoDatabaseImplH2( h2Location, inMemory );
    database.startDatabase();
    database.upgradeIfNeeded();
    database.updateOptimizerStatistics();
    return database;
  }

  /**
   * Builds an in-memory database; startDatabase names it "a" because the location is null.
   */
  public TypeInfoDatabaseImplH2()
  {
    this( null, true );
  }

  public TypeInfoDatabaseImplH2( String h2Location )
  {
    this( h2Location, false );
  }

  /**
   * Only builds the handlers and sets the initial state; no connection exists until startDatabase.
   * The feature-info record handler is the only handler told whether the database is in memory.
   */
  protected TypeInfoDatabaseImplH2( String h2Location, boolean inMemory )
  {
    _featureInfoRecordDBHandler = new FeatureInfoRecordFileDBHandler( this, inMemory );

    _inheritanceDBHandler = new InheritanceRecordDBHandler( this );

    _fingerprintDBHandler = new TypeInfoFingerprintRecordDBHandler( this );

    _schemaVersionDBHandler = new SchemaVersionDBHandler( this );
    _featureInfoIDDBHandler = new FeatureInfoH2DBHandler( this );

    _h2Location = h2Location;
    _inMemory = inMemory;
    _connection = null;
    _transactionInProgress = false;
    this.setProcessingMode( ITypeInfoDatabase.ProcessingMode.REGULAR );
  }

  public void startDatabase() throws SQLException
  {
    startDatabase( true );
  }

  /**
   * Does nothing when already connected. For example, the file location "/tmp/tidb" gives
   * "jdbc:h2:file:/tmp/tidb;CACHE_SIZE=32000". Handlers start only after the connection is open.
   */
  public void startDatabase( boolean doGarbageCollection ) throws SQLException
  {
    if( _connection == null )
    {
      String jdbcURL;
      if( _inMemory )
      {
        jdbcURL = "jdbc:h2:mem:" + ( _h2Location == null ? "a" : _h2Location );
      }
      else
      {
        jdbcURL = "jdbc:h2:file:" + _h2Location;
      }
      // 32 mb
      jdbcURL += ";CACHE_SIZE=32000";
      _connection = DriverManager.getConnection( jdbcURL, "sa", "" );
      // With autocommit off, every write stays pending until one of this class's commit calls.
      _connection.setAutoCommit( false );
      _fingerprintDBHandler.startup( _h2Location );
      _inheritanceDBHandler.startup( _h2Location );
      // This handler receives the same "a" substitute for a null location as the in-memory URL;
      // the other handlers receive the raw location.
      _featureInfoRecordDBHandler.startup( _h2Location == null ? "a" : _h2Location );
      _schemaVersionDBHandler.startup( _h2Location );
      _featureInfoIDDBHandler.startup( _h2Location );

      // Needed to get the "next id" so that we can assign ids.
      _featureInfoIDFinder.setLastID();
    }
  }

  /**
   * Handlers clean up before the connection closes; resetting the field to null lets a later
   * startDatabase reconnect.
   */
  public void stopDatabase() throws SQLException
  {
    if( _connection != null )
    {
      _fingerprintDBHandler.cleanup();
      _inheritanceDBHandler.cleanup();
      _featureInfoRecordDBHandler.cleanup();
      _schemaVersionDBHandler.cleanup();
      _featureInfoIDDBHandler.cleanup();
      _connection.close();
      _connection = null;
    }
  }

  /**
   * Turns H2's transaction log off for bulk work; executeSQL commits after each statement.
   */
  public void setLargeCacheSize() throws SQLException
  {
    executeSQL( "set CACHE_SIZE=8000" );
    executeSQL( "set LOG 0" );
  }

  /**
   * The CHECKPOINT comes first so that data written while logging was off is flushed before
   * logging is restored to level 2.
   */
  public void clearLargeCacheSize() throws SQLException
  {
    executeSQL( "CHECKPOINT" );
    executeSQL( "set LOG 2" );
    executeSQL( "set CACHE_SIZE=8000" );
  }

  /**
   * The checks short-circuit, so the version comparison runs only when every handler's table
   * matches; any single mismatch means an upgrade.
   */
  boolean doesDatabaseRequireUpgrade() throws SQLException
  {
    // schema version should always be last
    return !_schemaVersionDBHandler.doesTableMatch() ||
      !_fingerprintDBHandler.doesTableMatch() ||
      !_featureInfoIDDBHandler.doesTableMatch() ||
      !_featureInfoRecordDBHandler.doesTableMatch() ||
      !_inheritanceDBHandler.doesTableMatch() ||
      _schemaVersionDBHandler.schemaVersionsDoNotMatch( SchemaVersionRecord.CURRENT_SCHEMA_VERSION );
  }

  /**
   * A mismatch discards all stored data rather than migrating it. The database is dropped and
   * reconnected, the ID finder is switched to CACHE_AGGRESSIVE, and fresh tables and the current
   * version row are written. The processing mode is not reset afterward.
   */
  public void upgradeIfNeeded() throws SQLException
  {
    if( doesDatabaseRequireUpgrade() )
    {
      dropDatabase();

      stopDatabase();
      startDatabase();
      setProcessingMode( ITypeInfoDatabase.ProcessingMode.CACHE_AGGRESSIVE );
      createTables();
      _schemaVersionDBHandler.insertSchemaVersion();
      updateOptimizerStatistics();
    }
  }

  /**
   * For a file database, closes the connection and deletes every file in the parent directory
   * whose name starts with the location's last segment, then reconnects. For example, "db/tidb"
   * removes both "db/tidb.h2.db" and "db/tidbOld". Each handler then drops its table, in both
   * modes.
   */
  public void dropDatabase()
  {
    if( !_inMemory )
    {
      try
      {
        stopDatabase();

        final File filePrefix = new File( _h2Location );
        final File dir = filePrefix.getAbsoluteFile().getParentFile();
        if( dir.exists() )
        {
          final String[] files = dir.list( new FilenameFilter()
          {
            public boolean accept( File dir, String name )
            {
              return name.startsWith( filePrefix.getName() );
            }
          } );
          for( String file : files )
          {
            new File( dir, file ).delete();
          }
        }
        startDatabase();
      }
      catch( SQLException e )
      {
        throw new RuntimeException( e );
      }
    }
    _schemaVersionDBHandler.dropTable();
    _featureInfoIDDBHandler.dropTable();
    _featureInfoRecordDBHandler.dropTable();
    _fingerprintDBHandler.dropTable();
    _inheritanceDBHandler.dropTable();
  }

  /**
   * H2's ANALYZE recomputes the statistics its query optimizer uses; executeSQL commits afterward.
   */
  public void updateOptimizerStatistics() throws SQLException
  {
    executeSQL( "analyze" );
  }

  /**
   * Tables are created in the same handler order that dropDatabase uses.
   */
  void createTables() throws SQLException
  {
    _schemaVersionDBHandler.createTable();
    _featureInfoIDDBHandler.createTable();
    _featureInfoRecordDBHandler.createTable();
    _fingerprintDBHandler.createTable();
    _inheritanceDBHandler.createTable();
  }

  // Creates the indices of all tables
  public void createIndices( IProgressCallback progress ) throws SQLException
  {
    try
    {
      // Index building runs with the transaction and undo logs disabled; the finally block
      // restores undo log 1 and log 2 even if a handler throws.
      executeSQL( "CHECKPOINT" );
      executeSQL( "set LOG 0" );
      executeSQL( "set UNDO_LOG 0" );
      if( progress != null )
      {
        // The progress length is the sum of all five handlers' index counts; it is skipped when no
        // callback is given.
        progress.setLength( _schemaVersionDBHandler.getNumIndices() + _featureInfoIDDBHandler.getNumIndices() + _featureInfoRecordDBHandler.getNumIndices() + _fingerprintDBHandler.getNumIndices() + _inheritanceDBHandler.getNumIndices() );
      }
      _schemaVersionDBHandler.createIndices( progress );
      _featureInfoIDDBHandler.createIndices( progress );
      _featureInfoRecordDBHandler.createIndices( progress );
      _fingerprintDBHandler.createIndices( progress );
      _inheritanceDBHandler.createIndices( progress );
    }
    finally
    {
      executeSQL( "CHECKPOINT" );
      executeSQL( "set UNDO_LOG 1" );
      executeSQL( "set LOG 2" );
    }
  }

  // Sets the database processing mode
  public void setProcessingMode( ITypeInfoDatabase.ProcessingMode processingMode )
  {
    // The ID finder is the only component that holds the processing mode.
    _featureInfoIDFinder.setProcessingMode( processingMode );
  }

  public Set<TypeInfoFingerprintRecord> getAllTypeInfoFingerprintRecords() throws SQLException
  {
    return _fingerprintDBHandler.findAllRecords();
  }

  /**
   * Rejects the call while a transaction object is open, then commits or rolls back by itself.
   */
  public <T extends IRecord> void add( Set<T> records ) throws SQLException
  {
    checkActiveTransaction();
    add( records, false );
  }

  <T extends IRecord> void add( Set<T> records, boolean isPartOfTransaction ) throws SQLException
  {
    // An empty set returns without touching the connection. The handler is chosen only by the
    // exact runtime class of the first element, so a subclass of a record type reaches the
    // IllegalArgumentException, and a mixed set goes entirely to the first element's handler.
    if( !records.isEmpty() )
    {
      // Stays true when a handler throws, so the finally block rolls back.
      boolean failed = true;
      try
      {
        final T firstValue = records.iterator().next();
        if( firstValue.getClass().equals( InheritanceRecord.class ) )
        {
          failed = _inheritanceDBHandler.add( (Set<InheritanceRecord>)records );
        }
        else if( firstValue.getClass().equals( TypeInfoFingerprintRecord.class ) )
        {
          failed = _fingerprintDBHandler.add( (Set<TypeInfoFingerprintRecord>)records );
        }
        else if( firstValue.getClass().equals( FeatureInfoRecord.class ) )
        {
          failed = _featureInfoRecordDBHandler.add( (Set)records );
        }
        else
        {
          throw new IllegalArgumentException( "cannot add records of type " + firstValue.getClass() );
        }
      }
      finally
      {
        // Inside a transaction, the outcome is left to DatabaseTransactionImpl.commit or rollback.
        if( !isPartOfTransaction )
        {
          if( failed )
          {
            _connection.rollback();
          }
          else
          {
            _connection.commit();
          }
        }
      }
    }
  }

  public <T extends IRecord> void remove( Set<T> records ) throws SQLException
  {
    checkActiveTransaction();
    remove( records, false );
  }

  /**
   * Deletes the inheritance and feature-info records belonging to the given types first, then the
   * fingerprint records. It neither checks for an open transaction nor commits.
   */
  public void removeTypes( Set<ITypeInfoFingerprintRecord> records ) throws SQLException
  {
    _inheritanceDBHandler.removeRecordsForTypes( records );
    _featureInfoRecordDBHandler.removeRecordsForTypes( records );
    _fingerprintDBHandler.remove( records );
  }

  private <T extends IRecord> void remove( Set<T> records, boolean isPartOfTransaction ) throws SQLException
  {
    if( !records.isEmpty() )
    {
      // Starts false because the handlers' remove returns no status; only a RuntimeException
      // caught below changes it to true.
      boolean failed = false;
      try
      {
        final T firstValue = records.iterator().next();
        if( firstValue.getClass().equals( InheritanceRecord.class ) )
        {
          _inheritanceDBHandler.remove( (Set<InheritanceRecord>)records );
        }
        else if( firstValue.getClass().equals( TypeInfoFingerprintRecord.class ) )
        {
          _fingerprintDBHandler.remove( (Set<TypeInfoFingerprintRecord>)records );
        }
        else if( firstValue.getClass().equals( FeatureInfoRecord.class ) )
        {
          _featureInfoRecordDBHandler.remove( (Set)records );
        }
        else
        {
          throw new IllegalArgumentException( "cannot add records of type " + firstValue.getClass() );
        }
      }
      catch( RuntimeException ex )
      {
        // A RuntimeException, including the unknown-type IllegalArgumentException, marks the
        // removal as failed and leads to a rollback. It is then rethrown to the caller.
        failed = true;
        throw ex;
      }
      finally
      {
        if( !isPartOfTransaction )
        {
          if( failed )
          {
            _connection.rollback();
          }
          else
          {
            _connection.commit();
          }
        }
      }
    }
  }

  public void updatePosition( Set<IFeatureInfoRecordPositionUpdate> records ) throws SQLException
  {
    checkActiveTransaction();
    updatePosition( records, false );
  }

  /**
   * The handler's boolean result is read as a failure flag, as in add; if the handler throws, the
   * initial true triggers a rollback.
   */
  public void updatePosition( Set<? extends IFeatureInfoRecordPositionUpdate> records, boolean isPartOfTransaction ) throws SQLException
  {
    if( !records.isEmpty() )
    {
      // Stays true when the handler throws, so the finally block rolls back.
      boolean failed = true;
      try
      {
        failed = getFeatureInfoRecordDBHandler().updatePosition( records );
      }
      finally
      {
        if( !isPartOfTransaction )
        {
          if( failed )
          {
            _connection.rollback();
          }
          else
          {
            _connection.commit();
          }
        }
      }
    }
  }

  public int updateNeedsToBeDiffed( Set<IFeatureInfoId> records, boolean newValue ) throws SQLException
  {
    checkActiveTransaction();
    return updateNeedsToBeDiffed( records, newValue, false );
  }

  public int updateNeedsToBeDiffed( Set<? extends IFeatureInfoId> records, boolean newValue, boolean isPartOfTransaction ) throws SQLException
  {
    if( !records.isEmpty() )
    {
      // Acts as a -1 sentinel: it stays -1 if the handler throws, which causes a rollback. For
      // example, a handler result of 3 is committed and returned. An empty set returns 0 without a
      // commit.
      int recordsUpdated = -1;
      try
      {
        recordsUpdated = getFingerprintDBHandler().updateNeedsToBeDiffed( records, newValue );
      }
      finally
      {
        if( !isPartOfTransaction )
        {
          if( recordsUpdated == -1 )
          {
            _connection.rollback();
          }
          else
          {
            _connection.commit();
          }
        }
      }
      return recordsUpdated;
    }
    return 0;
  }

  /**
   * Only one transaction may be open at a time; the returned object must commit or roll back to
   * clear the flag.
   */
  public IDatabaseTransaction startDatabaseTransaction()
  {
    checkActiveTransaction();
    _transactionInProgress = true;
    return new DatabaseTransactionImpl();
  }

  /**
   * The column is read as an Object so that SQL NULL returns null instead of 0. A non-null value
   * is cast to Integer and resolved through the finder, and an id the finder doesn't know throws
   * IllegalStateException.
   */
  public FeatureInfoID getFeatureInfoIDFromResultSet( ResultSet resultSet, String idColumnName ) throws SQLException
  {
    assert idColumnName != null;
    final Object idColumn = resultSet.getObject( idColumnName );
    if( idColumn != null )
    {
      final FeatureInfoID persistedFeatureInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID( (Integer)idColumn );
      if( persistedFeatureInfoID == null )
      {
        throw new IllegalStateException( "Could not find feature with id " + idColumn );
      }
      return persistedFeatureInfoID;
    }
    return null;
  }

  /**
   * Commits in the finally block even when execute throws; because the connection is shared, this
   * also commits any other pending changes on it.
   */
  void executeSQL( CharSequence sql ) throws SQLException
  {
    PreparedStatement statement = _connection.prepareStatement( sql.toString() );
    try
    {
      statement.execute();
    }
    finally
    {
      statement.close();
      _connection.commit();
    }
  }

  /**
   * Returns the first column of the first row. The commit runs only if the statement was prepared,
   * and closing the statement also closes its ResultSet.
   */
  public Object executeSQLAndReturnSingleResult( CharSequence sql ) throws SQLException
  {
    PreparedStatement statement = null;
    try
    {
      statement = _connection.prepareStatement( sql.toString() );
      ResultSet resultSet = statement.executeQuery();
      resultSet.next();
      return resultSet.getObject( 1 );
    }
    finally
    {
      if( statement != null )
      {
        statement.close();
        _connection.commit();
      }
    }
  }

  private void checkActiveTransaction()
  {
    if( _transactionInProgress )
    {
      throw new IllegalStateException( "There is an already active transaction" );
    }
  }

  public Connection getConnection()
  {
    return _connection;
  }

  /**
   * Routes writes to the outer methods with isPartOfTransaction set to true, so they neither
   * commit nor roll back; each instance can finish only once.
   */
  private class DatabaseTransactionImpl implements IDatabaseTransaction
  {
    private boolean _isValid;

    public DatabaseTransactionImpl()
    {
      _isValid = true;
    }

    public <T extends IRecord> void add( Set<T> records ) throws SQLException
    {
      checkValidityOfTransaction();
      TypeInfoDatabaseImplH2.this.add( records, true );
    }

    public <T extends IRecord> void remove( Set<T> records ) throws SQLException
    {
      checkValidityOfTransaction();
      TypeInfoDatabaseImplH2.this.remove( records, true );
    }

    public void updatePosition( Set<? extends IFeatureInfoRecordPositionUpdate> records ) throws SQLException
    {
      checkValidityOfTransaction();
      TypeInfoDatabaseImplH2.this.updatePosition( records, true );
    }

    public int updateNeedsToBeDiffed( Set<? extends IFeatureInfoId> records, boolean newValue ) throws SQLException
    {
      checkValidityOfTransaction();
      return TypeInfoDatabaseImplH2.this.updateNeedsToBeDiffed( records, newValue, true );
    }

    /**
     * The object is marked invalid before rolling back, so a failed rollback cannot be retried on
     * it; the finally block clears the outer flag either way, which unblocks new writes.
     */
    public void rollback() throws SQLException
    {
      checkValidityOfTransaction();
      _isValid = false;
      try
      {
        _connection.rollback();
      }
      finally
      {
        _transactionInProgress = false;
      }
    }

    /**
     * Same order as rollback: the object is invalidated first, and the outer flag is cleared even
     * if the commit throws.
     */
    public void commit() throws SQLException
    {
      checkValidityOfTransaction();
      _isValid = false;
      try
      {
        _connection.commit();
      }
      finally
      {
        _transactionInProgress = false;
      }
    }

    private void checkValidityOfTransaction()
    {
      if( !_isValid )
      {
        throw new IllegalStateException( "Transaction has already been committed or rolledback" );
      }
    }
  }

  /**
   * The finder and handlers are returned directly; none of these accessors checks whether a
   * connection is open.
   */
  public FeatureInfoIDFinder getFeatureInfoIDFinder()
  {
    return _featureInfoIDFinder;
  }

  public IFeatureInfoRecordDbHandler getFeatureInfoRecordDBHandler()
  {
    return _featureInfoRecordDBHandler;
  }

  public TypeInfoFingerprintRecordDBHandler getFingerprintDBHandler()
  {
    return _fingerprintDBHandler;
  }

  public InheritanceRecordDBHandler getInheritanceDBHandler()
  {
    return _inheritanceDBHandler;
  }

  public SchemaVersionDBHandler getSchemaVersionDBHandler()
  {
    return _schemaVersionDBHandler;
  }

  public IFeatureInfoDbHandler getFeatureInfoIDDBHandler()
  {
    return _featureInfoIDDBHandler;
  }
}
