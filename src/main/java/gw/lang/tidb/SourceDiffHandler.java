/*
 * Diffs a type given by name, type info or id. The id form runs inside a transaction the caller
 * owns, so on failure the caller decides whether to roll back.
 */
package gw.lang.tidb;

import gw.lang.reflect.ITypeInfo;

/**
 * Brings a type's stored records in line with its current source.
 */
public interface SourceDiffHandler
{
  void handleSourceDiff( String fullyQualifiedTypeName );

  void handleSourceDiff( ITypeInfo typeInfo );

  void handleSourceDiff( IFeatureInfoId typeInfoID, IDatabaseTransaction transaction );

  void diffTypesThatNeedProcessing();

  void markErrantTypesAsNeedsProcessing();

  void notifyStartupComplete();
}
