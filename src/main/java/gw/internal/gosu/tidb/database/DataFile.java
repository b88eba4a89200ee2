/*
 * Table of fixed-size rows over a ByteBuffer, with subclasses supplying the storage. A 64-byte
 * header holds a check value and the row size. Each row starts with a 4-byte bitmask whose low bit
 * marks it in use. open reads the header when the storage is larger than 64 bytes; otherwise
 * create must set the row size before rows are allocated. allocate scans rows in a circle from
 * _lastDelete and grows the storage when it finds too few free rows.
 */
package gw.internal.gosu.tidb.database;

import gw.lang.tidb.database.DataRowVisitor;
import gw.lang.tidb.database.IDataFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DataFile implements IDataFile
{

  private static final int HEADER_SIZE = 64;
  private static final int ROW_HEADER_WIDTH = 4; // header is a four byte bitmask
  private static final int ROW_IN_USE = 0x1;
  private static final int GROWTH_SIZE = 1000;
  private ByteBuffer _fileContents;
  /**
   * -1 means no table exists; once set, the value includes the 4-byte row header.
   */
  private int _rowSize = -1;
  /**
   * Row where the next free-row search starts, wrapping around; it is not necessarily a deleted
   * row.
   */
  private int _lastDelete;

  private static final int DB_CHECKSUM = 53456;

  protected abstract void openFile();

  protected abstract void closeFile();

  protected abstract int getFileSize();

  protected abstract void setFileSize( int fileSize );

  protected abstract ByteBuffer createBufferContents() throws IOException;


  @Override
  public void open()
  {
    try
    {
      openFile();
      long currentLength = getFileSize();
      // Storage of 64 bytes or less is treated as holding no table, so _rowSize stays -1 until
      // create.
      if( currentLength > HEADER_SIZE )
      {
        _fileContents = createBufferContents();
        readTableHeader();
      }
      _lastDelete = 0;
    }
    catch( FileNotFoundException e )
    {
      throw new RuntimeException( e );
    }
    catch( IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  public void close()
  {
    if( _fileContents != null && _fileContents instanceof MappedByteBuffer )
    {
      ((MappedByteBuffer)_fileContents).force();
    }
    freeMemoryMappedFile();
    closeFile();
  }

  @Override
  public void create( int rowSize )
  {
    if( _rowSize != -1 )
    {
      throw new IllegalArgumentException( "table already exists" );
    }

    // A requested size of 20 is stored as 24 to make room for the in-use bitmask.
    _rowSize = rowSize + ROW_HEADER_WIDTH;
    // Creating the table needs a buffer before the header can be written; extendFile(1) actually
    // adds 1000 rows, so with rows of 24 bytes the file becomes 64 + 1000*24 = 24064 bytes.
    extendFile( 1 );
    writeTableHeader();
  }

  @Override
  public void drop()
  {
    if( _rowSize != -1 )
    {
      freeMemoryMappedFile();
      _fileContents = null;
      setFileSize( 0 );
      _rowSize = -1;
      _lastDelete = 0;
    }
  }


  private void freeMemoryMappedFile()
  {
    Util.freeMemoryMappedFile( _fileContents );
  }

  @Override
  public int getRowSize()
  {
    return _rowSize - ROW_HEADER_WIDTH;
  }


  private void extendFile( int numRows )
  {
    try
    {
      // Growth is at least GROWTH_SIZE rows: a request for 10 adds 1000, and a request for 600
      // adds 1600.
      if( numRows > GROWTH_SIZE/2 )
      {
        numRows = numRows + GROWTH_SIZE;
      }
      else
      {
        numRows = GROWTH_SIZE;
      }
      // The old buffer is freed before resizing and recreated afterwards, because the size changes
      // beneath it.
      freeMemoryMappedFile();
      setFileSize( HEADER_SIZE + (getCapacityInRows() + numRows) * _rowSize );
      _fileContents = createBufferContents();
    }
    catch( IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  public int getCapacityInRows()
  {
    long currentLength = getFileSize();
    if( currentLength > HEADER_SIZE )
    {
      return (int)(currentLength - HEADER_SIZE) / _rowSize;
    }
    else
    {
      return 0;
    }
  }

  @Override
  public Collection<Integer> allocate( int numRows )
  {
    assertTableExists();
    Collection<Integer> rows = new ArrayList<Integer>();
    doAllocateOfData( numRows, rows );
    // When the first pass finds too few rows, the next search starts at the first new row; rows
    // already claimed are kept and the second pass claims the rest, so a full 1000-row table asked
    // for 5 gets rows 1000 to 1004.
    if( rows.size() < numRows )
    {
      _lastDelete = getCapacityInRows();
      extendFile( numRows - rows.size() );
      doAllocateOfData( numRows, rows );
    }
    return rows;
  }

  @Override
  public ByteBuffer getBufferForRow( int row )
  {
    int posForRow = getStartPosForRow( row );
    // Returns the shared buffer positioned at the row's data, so any later positioning call moves
    // it for every holder.
    _fileContents.position( posForRow+ROW_HEADER_WIDTH );
    return _fileContents;
  }

  private void doAllocateOfData( int numRows, Collection<Integer> rows )
  {
    int rowNum = _lastDelete;
    int currentSize = getCapacityInRows();
    // The loop visits each row once, starting from _lastDelete and wrapping at capacity, until it
    // gets back to where it began.
    if( rowNum >= currentSize )
    {
      rowNum = 0;
    }
    do
    {
      int posForRow = getStartPosForRow( rowNum );
      if( currentRowIsEmpty( posForRow ) )
      {
        // seek to the position for this file and write the contents
        setCurrentRowInUse( true, posForRow );
        rows.add( rowNum );
        if( rows.size() >= numRows )
        {
          // The next search resumes just after the last row claimed, wrapping to 0 at the end of
          // the table.
          _lastDelete = rowNum + 1 == currentSize ? 0 : rowNum + 1;
          return;
        }
      }
      rowNum++;
      if( rowNum >= currentSize )
      {
        rowNum = 0;
      }
    } while( rowNum != _lastDelete );
  }

  @Override
  public void delete( int rowToDelete )
  {
    assertTableExists();
    if( rowToDelete >= getCapacityInRows() )
    {
      throw new IllegalArgumentException( "delete greater than number of rows" );
    }

    // Only the in-use bit is cleared; the bytes stay in place until allocate reuses the row.
    setCurrentRowInUse( false, getStartPosForRow( rowToDelete ) );
  }

  @Override
  public void tableScan( DataRowVisitor visitor )
  {
    assertTableExists();
    int capacity = getCapacityInRows();
    for( int i = 0; i < capacity; i++ )
    {
      int posForRow = getStartPosForRow( i );
      // Rows not in use are skipped; the visitor receives the buffer positioned at the row's data,
      // the row number and the absolute data offset.
      if( !currentRowIsEmpty( posForRow ) )
      {
        _fileContents.position( posForRow + ROW_HEADER_WIDTH );
        visitor.visit( _fileContents, i, posForRow + ROW_HEADER_WIDTH );
      }
    }
  }

  @Override
  public void scanRows( List<Integer> rowNums, DataRowVisitor visitor )
  {
    assertTableExists();
    for( int i = 0; i < rowNums.size(); i++ )
    {
      int rowNumber = rowNums.get( i );
      int posForRow = getStartPosForRow( rowNumber );
      // Listed rows that are not in use are skipped without error.
      if( !currentRowIsEmpty( posForRow ) )
      {
        _fileContents.position( posForRow + ROW_HEADER_WIDTH );
        visitor.visit( _fileContents, rowNumber, posForRow + ROW_HEADER_WIDTH );
      }
    }
  }

  private boolean currentRowIsEmpty( int rowStartPosition )
  {
    int rowOptions = _fileContents.getInt( rowStartPosition );
    return (rowOptions & ROW_IN_USE) == 0;
  }

  private void setCurrentRowInUse( boolean inUse, int rowStartPosition )
  {
    int currentValue = _fileContents.getInt( rowStartPosition );
    // Only the in-use bit changes; the other bits of the mask are kept.
    _fileContents.putInt( rowStartPosition, inUse ? (currentValue | ROW_IN_USE) : (currentValue & ~ROW_IN_USE) );
  }

  private int getStartPosForRow( int row )
  {
    // With rows of 24 bytes, row 2 starts at 64 + 2*24 = 112.
    return (row * _rowSize) + HEADER_SIZE;
  }

  private void writeTableHeader()
  {
    _fileContents.position( 0 );
    // write table checksum
    _fileContents.putInt( DB_CHECKSUM );
    // The stored row size includes the 4-byte row header; the rest of the 64-byte header is left
    // unwritten.
    _fileContents.putInt( _rowSize );
  }

  private void readTableHeader()
  {
    _fileContents.position( 0 );
    int checksum = _fileContents.getInt();
    if( checksum != DB_CHECKSUM )
    {
      throw new IllegalStateException( "Invalid gwdb: db checksum does not match.  Expected " + DB_CHECKSUM + " got " + checksum );
    }
    _rowSize = _fileContents.getInt();
  }

  private void assertTableExists()
  {
    long currentLength = getFileSize();
    // Only storage shorter than the header is rejected, so a bare 64-byte file passes.
    if( currentLength < HEADER_SIZE )
    {
      throw new IllegalStateException( "Table does not exist" );
    }
  }

}
