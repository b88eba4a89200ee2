/*
 * Value object for one inheritance edge, stored by InheritanceRecordDBHandler and compared in sets
 * by InheritanceRecordSetDiff, so equals and hashCode use only the two ids.
 */
package gw.internal.gosu.tidb;

import gw.lang.reflect.IType;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IInheritanceRecord;

import java.util.Objects;

/**
 * One direct supertype/subtype pair (superclass or interface). Identity is the two type ids.
 */
public final class InheritanceRecord implements IInheritanceRecord
{
  private final FeatureInfoID _supertype;
  private final FeatureInfoID _subtype;

  public InheritanceRecord( IType supertype, IType subtype )
  {
    // Both ids are built from the types with FeatureInfoID.generateID.
    this( FeatureInfoID.generateID( supertype ), FeatureInfoID.generateID( subtype ) );
  }

  public InheritanceRecord( IFeatureInfoId supertype, IFeatureInfoId subtype )
  {
    // The casts mean another IFeatureInfoId implementation throws ClassCastException here.
    _supertype = (FeatureInfoID)supertype;
    _subtype = (FeatureInfoID)subtype;
  }

  public FeatureInfoID getSupertypeTypeInfoID()
  {
    return _supertype;
  }

  public FeatureInfoID getSubtypeTypeInfoID()
  {
    return _subtype;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( !( o instanceof InheritanceRecord ) )
    {
      return false;
    }
    InheritanceRecord that = (InheritanceRecord)o;
    return Objects.equals( _supertype, that._supertype ) && Objects.equals( _subtype, that._subtype );
  }

  @Override
  public int hashCode()
  {
    // Order matters: (A, B) and (B, A) generally hash differently, which matches equals, since
    // equals also tells the two positions apart.
    return 31 * Objects.hashCode( _supertype ) + Objects.hashCode( _subtype );
  }

  @Override
  public String toString()
  {
    // Prints "extends" for interface edges too.
    return _subtype + " extends " + _supertype;
  }
}
