/*
 * Links two type ids; InheritanceInfoRecordFinder returns sets of these.
 */
package gw.lang.tidb;

/**
 * A (supertype, subtype) pair.
 */
public interface IInheritanceRecord extends IRecord
{
  IFeatureInfoId getSupertypeTypeInfoID();

  IFeatureInfoId getSubtypeTypeInfoID();
}
