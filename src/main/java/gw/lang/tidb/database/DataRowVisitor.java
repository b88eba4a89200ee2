/*
 * Callback that IDataFile's tableScan and scanRows call once for each in-use row.
 */
package gw.lang.tidb.database;

import java.nio.ByteBuffer;

/**
 * Visits one in-use row: the buffer, the row number and the row's first payload byte.
 */
public interface DataRowVisitor
{
  void visit( ByteBuffer buffer, int rowNum, int currentPosition );
}
