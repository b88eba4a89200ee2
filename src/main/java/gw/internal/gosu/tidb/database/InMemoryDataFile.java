/*
 * Heap ByteBuffer storage for DataFile, where each resize allocates a new buffer and copies the
 * old contents, cut off at the new size.
 */
package gw.internal.gosu.tidb.database;

import java.io.IOException;
import java.nio.ByteBuffer;

public class InMemoryDataFile extends DataFile {
  private ByteBuffer _data;

  @Override
  protected void openFile() {
    _data = ByteBuffer.allocate(0);
  }

  @Override
  protected void closeFile() {
    _data = null;
  }

  @Override
  protected int getFileSize() {
    return _data.capacity();
  }

  @Override
  protected void setFileSize(int fileSize) {
    ByteBuffer newData = ByteBuffer.allocate(fileSize);
    // clear resets the position to 0 so the copy starts at the beginning; the limit keeps a
    // shrinking copy within the new buffer.
    _data.clear();
    if (fileSize < _data.capacity()) {
      _data.limit(fileSize);
    }
    newData.put(_data);
    _data = newData;
  }

  @Override
  protected ByteBuffer createBufferContents() throws IOException {
    // The backing buffer itself is returned, so rows written through it persist until the next
    // resize.
    return _data;
  }
}
