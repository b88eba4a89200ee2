/*
 * Pairs a feature type with a case-insensitive name and a relative name, plus an Integer id.
 */
package gw.lang.tidb;

import gw.lang.parser.CaseInsensitiveCharSequence;

/**
 * Names one feature (type, property, method or constructor). The numeric id is assigned when the
 * feature is persisted.
 */
public interface IFeatureInfoId extends IRecord
{
  enum FeatureType
  {
    TYPEREF( 0 ),
    PROPERTY( 1 ),
    METHOD( 2 ),
    CTOR( 3 );

    /**
     * The int code returned by getValue and mapped back by get; it is set explicitly, not taken
     * from ordinal().
     */
    private final int _value;

    FeatureType( int value )
    {
      _value = value;
    }

    public int getValue()
    {
      return _value;
    }

    /**
     * Linear search over values(). Any int outside the four codes, for example get(4), throws
     * IllegalArgumentException instead of returning null.
     */
    public static FeatureType get( int value )
    {
      for( FeatureType type : values() )
      {
        if( type._value == value )
        {
          return type;
        }
      }
      throw new IllegalArgumentException( "No feature type with value " + value );
    }
  }

  Integer getID();

  void setID( Integer id );

  FeatureType getFeatureType();

  int getFeatureTypeValue();

  CaseInsensitiveCharSequence getFeatureName();

  String getRelativeFeatureName();
}
