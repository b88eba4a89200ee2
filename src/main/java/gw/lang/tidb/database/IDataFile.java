/*
 * Row storage with a fixed row size. create sets the size, allocate hands out row numbers,
 * getBufferForRow gives access to one row, and delete frees a row so a later allocate can take it
 * again.
 */
package gw.lang.tidb.database;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * A table of fixed-size rows.
 */
public interface IDataFile
{
  void open();

  void close();

  void create( int rowSize );

  void drop();

  int getRowSize();

  int getCapacityInRows();

  Collection<Integer> allocate( int numRows );

  ByteBuffer getBufferForRow( int row );

  void delete( int rowToDelete );

  void tableScan( DataRowVisitor visitor );

  void scanRows( List<Integer> rowNums, DataRowVisitor visitor );
}
