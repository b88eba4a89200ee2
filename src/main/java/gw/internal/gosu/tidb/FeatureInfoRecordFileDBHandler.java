/*
 * Stores feature-info records as fixed-size rows of nine int columns in a DataFile, which is held
 * in memory or in a file on disk, and answers queries by visiting those rows. Queries keyed on
 * feature ID first look up row numbers in a lazily built map from feature ID to rows, while the
 * others scan the whole table. add, remove and removeRecordsForTypes keep that map in step with
 * the file. ID columns hold the numeric ID, or -1 for null, and are turned back into ID objects
 * through the database's feature-info ID finder when a row is read. startup must run first,
 * because it creates and opens the data file that every other method uses.
 */
package gw.internal.gosu.tidb;

import gw.internal.gosu.tidb.database.DataFile;
import gw.internal.gosu.tidb.database.InMemoryDataFile;
import gw.internal.gosu.tidb.database.OnDiskDataFile;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IFeatureInfoRecordDbHandler;
import gw.lang.tidb.IFeatureInfoRecordPositionUpdate;
import gw.lang.tidb.IRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.database.DataRowVisitor;
import gw.util.IProgressCallback;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureInfoRecordFileDBHandler implements IFeatureInfoRecordDbHandler
{
  /**
   * Row width in bytes; doesTableMatch compares it with the file's row size, so changing it makes
   * existing files fail to match. The nine int columns use 36 of these bytes.
   */
  private static final int RECORD_SIZE = 40;

  /**
   * Column constants are int positions within a row: IntBuffer views use them directly, and
   * getValueForColumn multiplies by 4, so DefUse at index 8 sits 32 bytes past the row start.
   */
  private static int FeatureInfoID_COLUMN = 0;
  private static int OwningFeatureInfoID_COLUMN = 1;
  private static int EnclosingFeatureInfoID_COLUMN = 2;
  private static int QualifyingEnclosingFeatureInfoID_COLUMN = 3;
  private static int OffsetOfRecord_COLUMN = 4;
  private static int LengthOfRecord_COLUMN = 5;
  private static int LineNumber_COLUMN = 6;
  private static int ColumnNumber_COLUMN = 7;
  private static int DefUse_COLUMN = 8;

  private DataFile _dataFile;
  private TypeInfoDatabaseImplH2 _database;
  private boolean _inMemory;
  /**
   * Written into any ID column for a null feature ID by getOrCreateFIDValue, and read back as null
   * by getExistingFIDValue.
   */
  private static final int NULL_VALUE = -1;
  /**
   * Maps a feature ID to the row numbers that hold it; null until first needed, and reset to null
   * by dropTable and cleanup so that it is rebuilt from the file.
   */
  private Map<Integer, ArrayList<Integer>> _featureInfoIDIndex;

  public FeatureInfoRecordFileDBHandler( TypeInfoDatabaseImplH2 database, boolean inMemory )
  {
    _database = database;
    _inMemory = inMemory;
  }

  /**
   * Uses the index to visit only the rows for this feature, then keeps declarations whose owning
   * column is in owningTypes; an empty owningTypes set therefore yields an empty result.
   */
  @Override
  public Set<IFeatureInfoRecord> findDeclarationsOnTypes( IFeatureInfoId featureInfoID, Set<IFeatureInfoId> owningTypes )
  {
    Set<IFeatureInfoRecord> ret = new HashSet<>();

    final Set<Integer> featureIdIntSet = makeIDSet( owningTypes );

    List<Integer> rows = getRowsForFeatureInfoID( featureInfoID.getID() );

    _dataFile.scanRows( rows, new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        if( getValueForColumn( b, currentPosition, DefUse_COLUMN ) == IFeatureInfoRecord.DefUse.DECL.getValue() &&
            featureIdIntSet.contains( getValueForColumn( b, currentPosition, OwningFeatureInfoID_COLUMN ) ) )
        {
          ret.add( bufferToRow( rowNum, b, currentPosition ) );
        }
      }
    } );
    return ret;

  }

  /**
   * Visits the rows of the main feature and of each additional feature, of any DefUse kind; unlike
   * findDeclarationsOnTypes, an empty owningTypes set here means no owner filter at all.
   */
  @Override
  public Set<IFeatureInfoRecord> findUsages( IFeatureInfoId mainFeatureInfoID, Set<IFeatureInfoId> owningTypes, List<IFeatureInfoId> additionalFeaturesToSearch )
  {
    Set<IFeatureInfoRecord> ret = new HashSet<>();

    final Set<Integer> featureIdIntSet = makeIDSet( additionalFeaturesToSearch );
    featureIdIntSet.add( mainFeatureInfoID.getID() );

    final Set<Integer> owningTypeIntSet = makeIDSet( owningTypes );

    List<Integer> rows = new ArrayList<>();
    for( Integer featureInfoID : featureIdIntSet )
    {
      rows.addAll( getRowsForFeatureInfoID( featureInfoID ) );
    }

    _dataFile.scanRows( rows, new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        if( owningTypeIntSet.isEmpty() || owningTypeIntSet.contains( getValueForColumn( b, currentPosition, OwningFeatureInfoID_COLUMN ) ) )
        {
          ret.add( bufferToRow( rowNum, b, currentPosition ) );
        }
      }
    } );
    return ret;
  }

  /**
   * No index covers the qualifying enclosing column, so every row is visited.
   */
  @Override
  public Set<IFeatureInfoRecord> findRecordsInSource( IFeatureInfoId typeInfoID )
  {
    Set<IFeatureInfoRecord> ret = new HashSet<>();

    _dataFile.tableScan( new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        if( getValueForColumn( b, currentPosition, QualifyingEnclosingFeatureInfoID_COLUMN ) == typeInfoID.getID() )
        {
          ret.add( bufferToRow( rowNum, b, currentPosition ) );
        }
      }
    } );
    return ret;
  }

  /**
   * Full table scan; a row must match both the enclosing and the qualifying enclosing column.
   */
  @Override
  public Set<IFeatureInfoRecord> findEnclosedRecords( final IFeatureInfoId enclosingFeatureInfoID, final IFeatureInfoId qualifyingEnclosingFeatureInfoID )
  {
    assert enclosingFeatureInfoID != null;
    assert qualifyingEnclosingFeatureInfoID != null;

    Set<IFeatureInfoRecord> ret = new HashSet<>();

    _dataFile.tableScan( new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        if( getValueForColumn( b, currentPosition, EnclosingFeatureInfoID_COLUMN ) == enclosingFeatureInfoID.getID() &&
            getValueForColumn( b, currentPosition, QualifyingEnclosingFeatureInfoID_COLUMN ) == qualifyingEnclosingFeatureInfoID.getID() )
        {
          ret.add( bufferToRow( rowNum, b, currentPosition ) );
        }
      }
    } );
    return ret;
  }

  /**
   * Full table scan matching only the owning column.
   */
  @Override
  public Set<IFeatureInfoRecord> findOwnedRecords( final IFeatureInfoId owningFeatureInfoID )
  {
    assert owningFeatureInfoID != null;

    Set<IFeatureInfoRecord> ret = new HashSet<>();

    _dataFile.tableScan( new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        if( getValueForColumn( b, currentPosition, OwningFeatureInfoID_COLUMN ) == owningFeatureInfoID.getID() )
        {
          ret.add( bufferToRow( rowNum, b, currentPosition ) );
        }
      }
    } );
    return ret;
  }

  /**
   * Returns null when nothing matches. When exactly one feature is asked for, more than one match
   * throws from returnOnlyRecordOrThrow; with several features, whichever match the HashSet
   * iterates first is returned.
   */
  @Override
  public FeatureInfoRecord findDeclarations( IFeatureInfoId owningType, Set<IFeatureInfoId> featuresToFind )
  {
    // A null owning type becomes NULL_VALUE, so it matches rows whose owning ID was stored as
    // null.
    final int owningIDToFind = owningType == null ? NULL_VALUE : owningType.getID();
    Set<Integer> featureIdIntSet = makeIDSet( featuresToFind );
    final Set<IFeatureInfoRecord> ret = new HashSet<>();

    List<Integer> rows = new ArrayList<>();
    for( Integer featureInfoID : featureIdIntSet )
    {
      rows.addAll( getRowsForFeatureInfoID( featureInfoID ) );
    }

    _dataFile.scanRows( rows, new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        if( getValueForColumn( b, currentPosition, DefUse_COLUMN ) == IFeatureInfoRecord.DefUse.DECL.getValue() &&
            getValueForColumn( b, currentPosition, OwningFeatureInfoID_COLUMN ) == owningIDToFind )
        {
          ret.add( bufferToRow( rowNum, b, currentPosition ) );
        }
      }
    } );

    if( ret.isEmpty() )
    {
      return null;
    }

    return (FeatureInfoRecord)(featuresToFind.size() == 1 ? returnOnlyRecordOrThrow( ret ) : ret.iterator().next());
  }

  /**
   * Index lookup for every given feature, keeping declarations only, with no owner filter.
   */
  @Override
  public Set<IFeatureInfoRecord> findDeclByFeatureID( Set<IFeatureInfoId> featureIDs )
  {
    Set<Integer> featureIdIntSet = makeIDSet( featureIDs );
    final Set<IFeatureInfoRecord> ret = new HashSet<>();

    List<Integer> rows = new ArrayList<>();
    for( Integer featureInfoID : featureIdIntSet )
    {
      rows.addAll( getRowsForFeatureInfoID( featureInfoID ) );
    }

    _dataFile.scanRows( rows, new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        if( getValueForColumn( b, currentPosition, DefUse_COLUMN ) == IFeatureInfoRecord.DefUse.DECL.getValue() )
        {
          ret.add( bufferToRow( rowNum, b, currentPosition ) );
        }
      }
    } );

    return ret;
  }

  /**
   * Rewrites only the offset, length, line and column of rows already stored; the ID and DefUse
   * columns are left as they were. Updates are applied in ascending row order of the old records,
   * and the method returns false in every case.
   */
  @Override
  public boolean updatePosition( Set<? extends IFeatureInfoRecordPositionUpdate> records ) throws SQLException
  {
    List<IFeatureInfoRecordPositionUpdate> recordsInOrder = new ArrayList<>( records );
    Collections.sort( recordsInOrder, new Comparator<IFeatureInfoRecordPositionUpdate>()
    {
      @Override
      public int compare( IFeatureInfoRecordPositionUpdate o1, IFeatureInfoRecordPositionUpdate o2 )
      {
        return o1.getOldRecord().getRowNumInDB() - o2.getOldRecord().getRowNumInDB();
      }
    } );


    for( IFeatureInfoRecordPositionUpdate record : recordsInOrder )
    {
      IFeatureInfoRecord oldRecord = record.getOldRecord();
      // A row number of -1 means the record was never written to or read from the file, so there
      // is no row to update.
      if( oldRecord.getRowNumInDB() == -1 )
      {
        String errorMessage = "Update failed: did not find (row num not set) for " + record.getOldRecord().toString();
        throw new RuntimeException( errorMessage );
      }

      ByteBuffer buffer = _dataFile.getBufferForRow( oldRecord.getRowNumInDB() );
      // The int view starts at the byte buffer's current position, so column indices count ints
      // from there.
      IntBuffer intBuffer = buffer.asIntBuffer();

      intBuffer.put( OffsetOfRecord_COLUMN, record.getNewOffsetOfRecord() );
      intBuffer.put( LengthOfRecord_COLUMN, record.getNewLengthOfRecord() );
      intBuffer.put( LineNumber_COLUMN, record.getNewLineNumber() );
      intBuffer.put( ColumnNumber_COLUMN, record.getNewColumnNumber() );
      // The new record takes over the old row number, so a later update or remove of it reaches
      // the same row.
      record.getNewRecord().setRowNumInDB( record.getOldRecord().getRowNumInDB() );
    }
    return false;
  }

  @Override
  public boolean add( Set<IFeatureInfoRecord> records )
  {
    // addIndexRow writes into the map, so it must exist before new rows are indexed.
    if( _featureInfoIDIndex == null )
    {
      createFeatureInfoIndex();
    }

    // One free row is allocated for each record, and the iterator hands them out in step with the
    // loop.
    Collection<Integer> freeRows = _dataFile.allocate( records.size() );
    Iterator<Integer> freeRowIt = freeRows.iterator();
    for( IFeatureInfoRecord record : records )
    {
      Integer freeRow = freeRowIt.next();
      record.setRowNumInDB( freeRow );
      IntBuffer buffer = _dataFile.getBufferForRow( freeRow ).asIntBuffer();
      rowToBuffer( record, buffer );
      // The feature ID is read back from the row because getOrCreateFIDValue may only just have
      // assigned it.
      addIndexRow( freeRow, buffer.get( FeatureInfoID_COLUMN ) );
    }

    return false;
  }

  @Override
  public void remove( Set<IFeatureInfoRecord> records )
  {
    for( IFeatureInfoRecord record : records )
    {
      // Records with row number -1 were never stored and are skipped.
      if( record.getRowNumInDB() != -1 )
      {
        int rowNumInDB = record.getRowNumInDB();
        _dataFile.delete( rowNumInDB );
        IFeatureInfoId featureInfoId = record.getFeatureInfoID();
        // The persisted ID is looked up because the record's own ID object may not carry the
        // numeric value under which the index keeps the row.
        featureInfoId = _database.getFeatureInfoIDFinder().getPersistedFeatureInfoID( featureInfoId );
        assert featureInfoId != null : "Deleting a record which does not have a valid feature info ID: "+record.getFeatureInfoID();
        removeIndexRow( rowNumInDB, featureInfoId.getID() );
      }
    }
  }

  @Override
  public void createTable()
  {
    _dataFile.create( RECORD_SIZE );
  }

  @Override
  public void dropTable()
  {
    _dataFile.drop();
    // Row numbers from the dropped file no longer apply, so the index is discarded and rebuilt
    // when next needed.
    _featureInfoIDIndex = null;
  }

  @Override
  public boolean doesTableMatch()
  {
    return _dataFile.getRowSize() == RECORD_SIZE;
  }

  @Override
  public void startup( String fileLocation )
  {
    if( _inMemory )
    {
      _dataFile = new InMemoryDataFile();
    }
    else
    {
      // The location gets a ".gwdb" suffix; the in-memory variant ignores the location.
      _dataFile = new OnDiskDataFile( fileLocation + ".gwdb" );
    }

    _dataFile.open();
  }

  @Override
  public void cleanup()
  {
    _dataFile.close();
    _featureInfoIDIndex = null;
  }

  /**
   * Collects the numeric type IDs from the fingerprint records, then deletes in one full scan
   * every row whose qualifying enclosing column holds one of them.
   */
  @Override
  public void removeRecordsForTypes( Set<ITypeInfoFingerprintRecord> records )
  {

    final Set<Integer> typeIDs = new HashSet<>();
    for( ITypeInfoFingerprintRecord record : records )
    {
      typeIDs.add( record.getTypeInfoID().getID() );
    }

    _dataFile.tableScan( new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        // Rows are matched against the type IDs by their qualifying enclosing column, and leave the
        // feature ID index with the row, so a row reused later is not listed under its old ID.
        Integer typeID = getValueForColumn( b, currentPosition, QualifyingEnclosingFeatureInfoID_COLUMN );
        if( typeIDs.contains( typeID ) )
        {
          _dataFile.delete( rowNum );
          removeIndexRow( rowNum, getValueForColumn( b, currentPosition, FeatureInfoID_COLUMN ) );
        }
      }
    } );
  }

  @Override
  public int getNumIndices()
  {
    return 1;
  }

  @Override
  public void createIndices( IProgressCallback progress )
  {

  }

  /**
   * Builds the map from one full scan, pre-sized to the file's row capacity, then trims each row
   * list to its length to save memory.
   */
  private void createFeatureInfoIndex()
  {
    _featureInfoIDIndex = new HashMap<>( _dataFile.getCapacityInRows() );
    _dataFile.tableScan( new DataRowVisitor()
    {
      @Override
      public void visit( ByteBuffer b, int rowNum, int currentPosition )
      {
        Integer featureInfoID = getValueForColumn( b, currentPosition, FeatureInfoID_COLUMN );
        addIndexRow( rowNum, featureInfoID );
      }
    } );

    for( ArrayList<Integer> rows : _featureInfoIDIndex.values() )
    {
      rows.trimToSize();
    }
  }

  /**
   * Does not check for duplicates, so indexing the same row twice lists it twice.
   */
  private void addIndexRow( int rowNum, Integer featureInfoID )
  {
    ArrayList<Integer> rowNumbers = _featureInfoIDIndex.get( featureInfoID );
    if( rowNumbers == null )
    {
      rowNumbers = new ArrayList<>();
      _featureInfoIDIndex.put( featureInfoID, rowNumbers );
    }
    rowNumbers.add( rowNum );
  }

  /**
   * Drops the row from the feature's list and removes the entry once the list is empty;
   * getRowsForFeatureInfoID then returns an empty list for that ID.
   */
  private void removeIndexRow( int rowNumber, Integer featureInfoID )
  {
    if( _featureInfoIDIndex == null )
    {
      createFeatureInfoIndex();
    }

    List<Integer> rowNumbers = _featureInfoIDIndex.get( featureInfoID );
    if( rowNumbers != null )
    {
      // The cast makes List.remove drop the element equal to this row number rather than the
      // element at that index.
      rowNumbers.remove( (Integer)rowNumber );
    }

    if( rowNumbers == null || rowNumbers.isEmpty() )
    {
      _featureInfoIDIndex.remove( featureInfoID );
    }
  }

  /**
   * The four ID columns go through getOrCreateFIDValue, which may create and register an ID that
   * has no numeric value yet.
   */
  private void rowToBuffer( IFeatureInfoRecord record, IntBuffer buffer )
  {
    buffer.put( FeatureInfoID_COLUMN, getOrCreateFIDValue( record.getFeatureInfoID() ) );
    buffer.put( OwningFeatureInfoID_COLUMN, getOrCreateFIDValue( record.getOwningFeatureInfoID() ) );
    buffer.put( EnclosingFeatureInfoID_COLUMN, getOrCreateFIDValue( record.getEnclosingFeatureInfoID() ) );
    buffer.put( QualifyingEnclosingFeatureInfoID_COLUMN, getOrCreateFIDValue( record.getQualifyingEnclosingFeatureInfoID() ) );
    buffer.put( OffsetOfRecord_COLUMN, record.getOffsetOfRecord() );
    buffer.put( LengthOfRecord_COLUMN, record.getLengthOfRecord() );
    buffer.put( LineNumber_COLUMN, record.getLineNumber() );
    buffer.put( ColumnNumber_COLUMN, record.getColumnNumber() );
    buffer.put( DefUse_COLUMN, record.getDefUseValue() );
  }

  /**
   * Reads all nine columns of the row that starts at rowStartPosition and builds a record that
   * keeps rowNumber, so it can later be updated or removed.
   */
  private FeatureInfoRecord bufferToRow( int rowNumber, ByteBuffer b, int rowStartPosition )
  {
    IFeatureInfoId featureInfoID = getExistingFIDValue( getValueForColumn( b, rowStartPosition, FeatureInfoID_COLUMN ) );
    IFeatureInfoId owningFeatureInfoID = getExistingFIDValue( getValueForColumn( b, rowStartPosition, OwningFeatureInfoID_COLUMN ) );
    IFeatureInfoId enclosingFeatureInfoID = getExistingFIDValue( getValueForColumn( b, rowStartPosition, EnclosingFeatureInfoID_COLUMN ) );
    IFeatureInfoId qualifyingEnclosingFeatureInfoID = getExistingFIDValue( getValueForColumn( b, rowStartPosition, QualifyingEnclosingFeatureInfoID_COLUMN ) );
    int offset = getValueForColumn( b, rowStartPosition, OffsetOfRecord_COLUMN );
    int length = getValueForColumn( b, rowStartPosition, LengthOfRecord_COLUMN );
    int lineNumber = getValueForColumn( b, rowStartPosition, LineNumber_COLUMN );
    int column = getValueForColumn( b, rowStartPosition, ColumnNumber_COLUMN );
    IFeatureInfoRecord.DefUse defUse = FeatureInfoRecord.getDefUse( getValueForColumn( b, rowStartPosition, DefUse_COLUMN ) );
    return new FeatureInfoRecord( rowNumber, featureInfoID, owningFeatureInfoID, enclosingFeatureInfoID, qualifyingEnclosingFeatureInfoID, offset, length, lineNumber, column, defUse, null );
  }

  /**
   * An ID stored in a row must be known to the finder; one that is not throws
   * IllegalStateException rather than coming back as null.
   */
  private FeatureInfoID getExistingFIDValue( int fidValue )
  {
    if( fidValue == NULL_VALUE )
    {
      return null;
    }
    FeatureInfoID persistedFeatureInfoID = _database.getFeatureInfoIDFinder().getPersistedFeatureInfoID( fidValue );
    if( persistedFeatureInfoID == null )
    {
      throw new IllegalStateException( "Could not find feature with id " + fidValue );
    }
    return persistedFeatureInfoID;
  }

  /**
   * Returns the ID's numeric value, asking the finder to assign one when it has none yet.
   */
  private int getOrCreateFIDValue( IFeatureInfoId featureInfoID )
  {
    if( featureInfoID == null )
    {
      return NULL_VALUE;
    }
    if( featureInfoID.getID() == null )
    {
      featureInfoID = _database.getFeatureInfoIDFinder().getOrCreateID( featureInfoID );
    }
    return featureInfoID.getID();
  }

  /**
   * Every ID passed in must already carry a numeric value; the assert checks this when assertions
   * are on.
   */
  private Set<Integer> makeIDSet( Collection<IFeatureInfoId> featureIDs )
  {
    Set<Integer> ret = new HashSet<>( featureIDs.size() );
    for( IFeatureInfoId featureID : featureIDs )
    {
      assert featureID.getID() != null;
      ret.add( featureID.getID() );
    }
    return ret;
  }

  /**
   * Returns null for an empty set and the single element for one, and throws for more, listing
   * each record in the message.
   */
  protected <T extends IRecord> T returnOnlyRecordOrThrow( Set<T> declarations )
  {
    if( declarations.size() == 0 )
    {
      return null;
    }
    else if( declarations.size() == 1 )
    {
      return declarations.iterator().next();
    }
    else
    { //Should never get here
      StringBuilder message = new StringBuilder( "Algorithm error: Exactly one declaration expected, but got " );
      message.append( declarations.size() ).append( ":\n" );
      for( T declaration : declarations )
      {
        message.append( declaration.toString() ).append( "\n" );
      }
      throw new IllegalStateException( message.toString() );
    }
  }

  /**
   * Returns the index's own list rather than a copy, so callers must not change it.
   */
  private List<Integer> getRowsForFeatureInfoID( Integer id )
  {
    if( _featureInfoIDIndex == null )
    {
      createFeatureInfoIndex();
    }

    ArrayList<Integer> rows = _featureInfoIDIndex.get( id );
    return rows == null ? Collections.<Integer>emptyList() : rows;
  }

  /**
   * Byte offset is the row start plus four bytes per column: a row starting at byte 80 has its
   * line number, column 6, at byte 104.
   */
  private int getValueForColumn( ByteBuffer b, int rowStartPosition, int columnPosition )
  {
    //todo error handling!?
    return b.getInt( rowStartPosition + (columnPosition * 4) );
  }
}
