/*
 * Ties a feature id to its owning, enclosing and qualifying enclosing features, its source span
 * (offset, length, line, column) and its DefUse code. It also carries a settable row number in the
 * database.
 */
package gw.lang.tidb;

/**
 * One declaration or usage of a feature at a position in a type's source.
 */
public interface IFeatureInfoRecord extends IRecord
{
  enum DefUse
  {
    DECL( 0 ),
    READ( 1 );

    private final int _value;

    DefUse( int value )
    {
      _value = value;
    }

    public int getValue()
    {
      return _value;
    }
  }

  long getID();

  IFeatureInfoId getFeatureInfoID();

  IFeatureInfoId getOwningFeatureInfoID();

  IFeatureInfoId getEnclosingFeatureInfoID();

  IFeatureInfoId getQualifyingEnclosingFeatureInfoID();

  int getOffsetOfRecord();

  int getLengthOfRecord();

  int getLineNumber();

  int getColumnNumber();

  int getDefUseValue();

  int getRowNumInDB();

  void setRowNumInDB( int rowNum );
}
