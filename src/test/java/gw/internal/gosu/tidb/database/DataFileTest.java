/*
 * Tests the in-memory and on-disk row files. The cases cover reusing deleted rows, growing the
 * capacity, scans that skip deleted rows, rejecting a bad header, and reopening a file from disk.
 * Every file that is opened is recorded, so tearDown can close it.
 */
package gw.internal.gosu.tidb.database;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.*;

public class DataFileTest
{
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();
  /**
   * The files tearDown closes; a test that closes a file itself must remove it from this list
   * first.
   */
  private final List<DataFile> _open = new ArrayList<DataFile>();

  @After
  public void tearDown()
  {
    for( DataFile file : _open )
    {
      file.close();
    }
  }

  /**
   * A row size of 0 opens an existing file without calling create.
   */
  private <F extends DataFile> F open( F file, int rowSize )
  {
    _open.add( file );
    file.open();
    if( rowSize > 0 )
    {
      file.create( rowSize );
    }
    return file;
  }

  private static List<Integer> range( int from, int to )
  {
    List<Integer> rows = new ArrayList<Integer>();
    for( int i = from; i < to; i++ )
    {
      rows.add( i );
    }
    return rows;
  }

  /** Row number and first payload int of every visited row. */
  private static List<Integer> scan( DataFile file, List<Integer> rows )
  {
    List<Integer> seen = new ArrayList<Integer>();
    if( rows == null )
    {
      // Each visited row adds two entries: its row number, then the first int of its payload.
      file.tableScan( ( b, row, pos ) -> { seen.add( row ); seen.add( b.getInt( pos ) ); } );
    }
    else
    {
      file.scanRows( rows, ( b, row, pos ) -> { seen.add( row ); seen.add( b.getInt( pos ) ); } );
    }
    return seen;
  }

  @Test
  public void deletedRowIsReusedWithoutGrowth()
  {
    DataFile file = open( new InMemoryDataFile(), 8 );
    // Rows are numbered from 0, and 1000 rows fit without the file growing.
    assertEquals( range( 0, 1000 ), new ArrayList<Integer>( file.allocate( 1000 ) ) );
    file.delete( 5 );
    // Deleted row 5 is handed out again before any new row.
    assertEquals( Arrays.asList( 5 ), new ArrayList<Integer>( file.allocate( 1 ) ) );
    assertEquals( 1000, file.getCapacityInRows() );
  }

  @Test
  public void allocatingPastCapacityGrowsInThousandRowStepsAndKeepsRows()
  {
    DataFile file = open( new InMemoryDataFile(), 8 );
    file.allocate( 1 );
    file.getBufferForRow( 0 ).putInt( 42 );
    // One row plus 1000 more needs 1001 rows, so the capacity goes from 1000 to 2000, and row 0
    // keeps its data.
    assertEquals( range( 1, 1001 ), new ArrayList<Integer>( file.allocate( 1000 ) ) );
    assertEquals( 2000, file.getCapacityInRows() );
    assertEquals( Arrays.asList( 0, 42 ), scan( file, Arrays.asList( 0 ) ) );

    DataFile big = open( new InMemoryDataFile(), 8 );
    Collection<Integer> rows = big.allocate( 1600 );
    assertEquals( range( 0, 1600 ), new ArrayList<Integer>( rows ) );
    // A single request for 1600 rows from a new file ends with a capacity of 2600.
    assertEquals( 2600, big.getCapacityInRows() );
  }

  @Test
  public void scansSkipDeletedRows()
  {
    DataFile file = open( new InMemoryDataFile(), 8 );
    for( int row : file.allocate( 3 ) )
    {
      file.getBufferForRow( row ).putInt( 100 + row );
    }
    file.delete( 1 );
    assertEquals( Arrays.asList( 0, 100, 2, 102 ), scan( file, null ) );
    // The deleted row is skipped both in the full scan and when it is asked for by number.
    assertEquals( Arrays.asList( 2, 102 ), scan( file, Arrays.asList( 1, 2 ) ) );
  }

  @Test
  public void wrongMagicNumberIsRejectedOnOpen() throws Exception
  {
    File bad = _tmp.newFile( "bad.gwdb" );
    ByteBuffer header = ByteBuffer.allocate( 200 );
    // The header's first int is not the magic number the file expects, so open must throw
    // IllegalStateException.
    header.putInt( 12345 ).putInt( 12 );
    Files.write( bad.toPath(), header.array() );
    OnDiskDataFile file = new OnDiskDataFile( bad.getPath() );
    _open.add( file );
    try
    {
      file.open();
      fail( "opened a file with a wrong magic number" );
    }
    catch( IllegalStateException expected )
    {
    }
  }

  @Test
  public void reopenedOnDiskFileKeepsRowSizeRowsAndInUseFlags() throws Exception
  {
    String path = new File( _tmp.getRoot(), "t.gwdb" ).getPath();
    OnDiskDataFile file = open( new OnDiskDataFile( path ), 8 );
    for( int row : file.allocate( 3 ) )
    {
      file.getBufferForRow( row ).putInt( 100 + row );
    }
    file.delete( 0 );
    file.close();
    // The file is already closed, so it leaves the list and tearDown does not close it twice.
    _open.remove( file );

    OnDiskDataFile again = open( new OnDiskDataFile( path ), 0 );
    assertEquals( 8, again.getRowSize() );
    assertEquals( 1000, again.getCapacityInRows() );
    assertEquals( Arrays.asList( 1, 101, 2, 102 ), scan( again, null ) );
    // Deleted row 0 is handed out first, then the next unused row, 3.
    assertEquals( Arrays.asList( 0, 3 ), new ArrayList<Integer>( again.allocate( 2 ) ) );
  }
}
