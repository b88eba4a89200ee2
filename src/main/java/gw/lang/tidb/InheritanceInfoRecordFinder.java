/*
 * Walks inheritance records up to supertypes, by id or by name, and down to subtypes or derived
 * classes, optionally recursively.
 */
package gw.lang.tidb;

import java.util.Set;

public interface InheritanceInfoRecordFinder
{
  Set<IInheritanceRecord> findSubtypes( IFeatureInfoId typeInfoID );

  Set<? extends IInheritanceRecord> findDirectSupertypes( IFeatureInfoId typeInfoID );

  Set<? extends IInheritanceRecord> findSupertypes( String typeName );

  Set<? extends IInheritanceRecord> findDerivedClasses( IFeatureInfoId typeInfoID, boolean recursive );
}
