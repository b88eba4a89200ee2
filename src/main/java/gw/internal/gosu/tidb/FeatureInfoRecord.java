/*
 * Describes one declaration or usage of a feature as immutable ids, positions and a DefUse. Only
 * the database row number can change after construction. Every constructor funnels into the one
 * taking a row number: IFeatureInfo arguments are turned into ids with FeatureInfoID.generateID,
 * and the row number defaults to -1. getID mixes the same fields that equals compares, so equal
 * records get equal getID and hashCode values. The static getDefUse(int) maps a stored DefUse
 * value back to its constant.
 */
package gw.internal.gosu.tidb;

import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Objects;

/**
 * One declaration (DECL) or usage (READ) of a feature in a type's source: the feature, its owning
 * type, the enclosing feature, the qualifying (outermost) enclosing type and the position.
 * <p>
 * Identity (equals, hashCode, getID) is the four ids, the four position ints and the DefUse. The
 * row number and the parsed element are left out, so a stored record equals one rebuilt from the
 * same source. TypeInfoDatabaseImplH2 dispatches on the exact class, so this class is final.
 */
public final class FeatureInfoRecord implements IFeatureInfoRecord
{
  private final FeatureInfoID _feature;
  private final FeatureInfoID _owning;
  private final FeatureInfoID _enclosing;
  private final FeatureInfoID _qualifyingEnclosing;
  private final int _offset;
  private final int _length;
  private final int _line;
  private final int _column;
  private final DefUse _defUse;
  /**
   * Carried for callers but never part of equals, hashCode or getID.
   */
  private final IParsedElement _element;
  /**
   * The only mutable field. It stays -1 until a stored row number is written in through
   * setRowNumInDB.
   */
  private int _rowNumInDB;

  public FeatureInfoRecord( IFeatureInfo feature, IFeatureInfo owning, IFeatureInfo enclosing, IFeatureInfo qualifyingEnclosing,
                            int offset, int length, int line, int column, DefUse defUse, IParsedElement element )
  {
    // generateID converts each IFeatureInfo argument into its feature info id.
    this( -1, FeatureInfoID.generateID( feature ), FeatureInfoID.generateID( owning ), FeatureInfoID.generateID( enclosing ),
          FeatureInfoID.generateID( qualifyingEnclosing ), offset, length, line, column, defUse, element );
  }

  public FeatureInfoRecord( IFeatureInfoId feature, IFeatureInfo owning, IFeatureInfo enclosing, IFeatureInfo qualifyingEnclosing,
                            int offset, int length, int line, int column, DefUse defUse, IParsedElement element )
  {
    this( -1, feature, FeatureInfoID.generateID( owning ), FeatureInfoID.generateID( enclosing ),
          FeatureInfoID.generateID( qualifyingEnclosing ), offset, length, line, column, defUse, element );
  }

  public FeatureInfoRecord( IFeatureInfoId feature, IFeatureInfoId owning, IFeatureInfoId enclosing, IFeatureInfoId qualifyingEnclosing,
                            int offset, int length, int line, int column, DefUse defUse, IParsedElement element )
  {
    this( -1, feature, owning, enclosing, qualifyingEnclosing, offset, length, line, column, defUse, element );
  }

  /**
   * A lookup key without a source position (all position fields -1).
   */
  public FeatureInfoRecord( IFeatureInfoId feature, IFeatureInfoId owning, IFeatureInfoId enclosing, IFeatureInfoId qualifyingEnclosing,
                            DefUse defUse, IParsedElement element )
  {
    this( -1, feature, owning, enclosing, qualifyingEnclosing, -1, -1, -1, -1, defUse, element );
  }

  /**
   * The main constructor; rowNum is -1 for a record that is not stored.
   */
  public FeatureInfoRecord( int rowNum, IFeatureInfoId feature, IFeatureInfoId owning, IFeatureInfoId enclosing, IFeatureInfoId qualifyingEnclosing,
                            int offset, int length, int line, int column, DefUse defUse, IParsedElement element )
  {
    _rowNumInDB = rowNum;
    // The casts require FeatureInfoID instances. Any other IFeatureInfoId implementation throws
    // ClassCastException here.
    _feature = (FeatureInfoID)feature;
    _owning = (FeatureInfoID)owning;
    _enclosing = (FeatureInfoID)enclosing;
    _qualifyingEnclosing = (FeatureInfoID)qualifyingEnclosing;
    _offset = offset;
    _length = length;
    _line = line;
    _column = column;
    _defUse = defUse;
    _element = element;
  }

  /**
   * The inverse of {@link #getDefUseValue()}.
   */
  public static DefUse getDefUse( int value )
  {
    // Linear scan over the constants. An unknown value throws, including -1, which getDefUseValue
    // returns for a record without a DefUse.
    for( DefUse defUse : DefUse.values() )
    {
      if( defUse.getValue() == value )
      {
        return defUse;
      }
    }
    throw new IllegalArgumentException( "No DefUse with value " + value );
  }

  public FeatureInfoID getFeatureInfoID()
  {
    return _feature;
  }

  public FeatureInfoID getOwningFeatureInfoID()
  {
    return _owning;
  }

  public FeatureInfoID getEnclosingFeatureInfoID()
  {
    return _enclosing;
  }

  public FeatureInfoID getQualifyingEnclosingFeatureInfoID()
  {
    return _qualifyingEnclosing;
  }

  public int getOffsetOfRecord()
  {
    return _offset;
  }

  public int getLengthOfRecord()
  {
    return _length;
  }

  public int getLineNumber()
  {
    return _line;
  }

  public int getColumnNumber()
  {
    return _column;
  }

  public DefUse getDefUse()
  {
    return _defUse;
  }

  /**
   * -1 for a key built without a DefUse.
   */
  public int getDefUseValue()
  {
    return _defUse == null ? -1 : _defUse.getValue();
  }

  public IParsedElement getParsedElement()
  {
    return _element;
  }

  public int getRowNumInDB()
  {
    return _rowNumInDB;
  }

  public void setRowNumInDB( int rowNumInDB )
  {
    _rowNumInDB = rowNumInDB;
  }

  /**
   * A 64-bit value of the identity fields. It uses the ids' hashCode (feature type and
   * case-insensitive name), not their numeric ids, which may still be unassigned.
   */
  public long getID()
  {
    // Fields are folded in a fixed order, starting from a fixed seed. Changing the order or the
    // seed changes every ID, and removeFromDB matches stored rows by this value.
    long h = 0x5DEECE66DL;
    h = mix( h, hash( _feature ) );
    h = mix( h, hash( _owning ) );
    h = mix( h, hash( _enclosing ) );
    h = mix( h, hash( _qualifyingEnclosing ) );
    h = mix( h, _offset );
    h = mix( h, _length );
    h = mix( h, _line );
    h = mix( h, _column );
    h = mix( h, getDefUseValue() );
    return h;
  }

  private static int hash( FeatureInfoID id )
  {
    // A null id contributes a fixed constant instead of throwing.
    return id == null ? 0x7F4A7C15 : id.hashCode();
  }

  /**
   * Folds one int into the running value and scrambles all 64 bits (the SplitMix64 finalizer).
   */
  private static long mix( long h, int value )
  {
    // Masking with 0xFFFFFFFFL zero-extends the int. For example, a position of -1 folds in as
    // 0x00000000FFFFFFFF rather than setting all 64 bits.
    long z = ( h ^ ( value & 0xFFFFFFFFL ) ) + 0x9E3779B97F4A7C15L;
    z = ( z ^ ( z >>> 30 ) ) * 0xBF58476D1CE4E5B9L;
    z = ( z ^ ( z >>> 27 ) ) * 0x94D049BB133111EBL;
    return z ^ ( z >>> 31 );
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    // Requires the exact class, so no subclass instance can ever compare equal.
    if( o == null || o.getClass() != FeatureInfoRecord.class )
    {
      return false;
    }
    FeatureInfoRecord that = (FeatureInfoRecord)o;
    return _offset == that._offset &&
           _length == that._length &&
           _line == that._line &&
           _column == that._column &&
           _defUse == that._defUse &&
           Objects.equals( _feature, that._feature ) &&
           Objects.equals( _owning, that._owning ) &&
           Objects.equals( _enclosing, that._enclosing ) &&
           Objects.equals( _qualifyingEnclosing, that._qualifyingEnclosing );
  }

  @Override
  public int hashCode()
  {
    long id = getID();
    // Folds the high and low halves of getID into the int hash.
    return (int)( id ^ ( id >>> 32 ) );
  }

  /**
   * For example "{METHOD,doIt( int )} owner {TYPEREF,demo.Base} READ @3:5 [offset 40, length 4]
   * enclosing {METHOD,run()} in {TYPEREF,demo.Sub}".
   */
  @Override
  public String toString()
  {
    // This text is what returnOnlyRecordOrThrow lists in its error message.
    return _feature + " owner " + _owning + " " + _defUse + " @" + _line + ":" + _column +
           " [offset " + _offset + ", length " + _length + "]" +
           " enclosing " + _enclosing + " in " + _qualifyingEnclosing;
  }
}
