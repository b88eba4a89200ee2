/*
 * Stores a DataFile in a named file opened for reading and writing. The file's length serves as
 * its size, and its whole current length is memory-mapped read-write as the row buffer. Because
 * the mapping has a fixed length, DataFile must map again after each resize, as extendFile does.
 */
package gw.internal.gosu.tidb.database;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class OnDiskDataFile extends DataFile
{
  private RandomAccessFile _randomAccessFile;
  private String _dataFileName;

  public OnDiskDataFile( String fileName )
  {
    _dataFileName = fileName;
  }

  @Override
  protected void openFile()
  {
    try
    {
      // Mode "rw" creates the file when it does not exist yet.
      _randomAccessFile = new RandomAccessFile( _dataFileName, "rw" );
    }
    catch( FileNotFoundException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  protected void closeFile()
  {
    try
    {
      if( _randomAccessFile != null )
      {
        _randomAccessFile.close();
        // Cleared after closing, so a second close does nothing.
        _randomAccessFile = null;
      }
    }
    catch( IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  protected int getFileSize()
  {
    try
    {
      return (int)_randomAccessFile.length();
    }
    catch( IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  protected void setFileSize( int fileSize )
  {
    try
    {
      // setLength extends or truncates the file; any mapping made earlier does not change its
      // length.
      _randomAccessFile.setLength( fileSize );
    }
    catch( IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  protected ByteBuffer createBufferContents() throws IOException
  {
    // Maps from offset 0 to the current length, so the buffer covers exactly the header plus the
    // current row capacity.
    return _randomAccessFile.getChannel().map( FileChannel.MapMode.READ_WRITE, 0, _randomAccessFile.length() );
  }
}
