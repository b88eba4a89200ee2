/*
 * Stored and on-disk fingerprints are compared to find modified types; markErrant sets the errant
 * flag.
 */
package gw.lang.tidb;

/**
 * The fingerprint of a type's source, with its needs-to-be-diffed and errant flags.
 */
public interface ITypeInfoFingerprintRecord extends IRecord
{
  IFeatureInfoId getTypeInfoID();

  CharSequence getTypeInfoIDFeatureName();

  String getFingerprint();

  boolean isNeedsToBeDiffed();

  boolean isErrant();

  void markErrant();
}
