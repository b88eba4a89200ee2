/*
 * Row bound to a ByteBuffer and identified by its row number.
 */
package gw.internal.gosu.tidb.database;

import java.nio.ByteBuffer;

public interface DataRow {
  void setBuffer(ByteBuffer byteBuffer);
  int getRowNumber();
}
