package gw.internal.gosu.tidb.database;

import java.nio.ByteBuffer;

/**
 * Declares a single method that attaches a ByteBuffer to the implementing object.
 */
public interface ReusableDataRow {
  void setByteBuffer(ByteBuffer byteBuffer);
}
