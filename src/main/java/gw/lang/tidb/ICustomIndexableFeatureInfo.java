/*
 * Extends IFeatureInfo with one accessor that returns an existing IFeatureInfoId for the feature.
 */
package gw.lang.tidb;

import gw.lang.reflect.IFeatureInfo;

/**
 * A feature that supplies its own id.
 */
public interface ICustomIndexableFeatureInfo extends IFeatureInfo
{
  IFeatureInfoId getBackingFeatureInfoID();
}
