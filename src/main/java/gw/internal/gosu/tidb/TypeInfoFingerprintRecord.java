/*
 * Value object for one row of TypeInfoFingerprintRecordDBHandler, built either from an FP64 or
 * from the stored hex string. The type id, fingerprint and needs-to-be-diffed flag are fixed at
 * construction. Only the errant flag can change, through markErrant, and it plays no part in
 * equals or hashCode.
 */
package gw.internal.gosu.tidb;

import gw.lang.parser.CaseInsensitiveCharSequence;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.util.fingerprint.FP64;

import java.util.Comparator;
import java.util.Objects;

/**
 * The fingerprint (hex string) of a type's source, plus two flags: the type needs to be diffed
 * again, and the type had errors when it was indexed.
 * <p>
 * Identity is the type id and the fingerprint only; the flags are left out (the on-disk scan
 * compares records whose flags differ).
 */
public final class TypeInfoFingerprintRecord implements ITypeInfoFingerprintRecord
{
  /**
   * Orders records by type name, ignoring case.
   */
  public static final Comparator<ITypeInfoFingerprintRecord> NAME_COMPARATOR = new Comparator<ITypeInfoFingerprintRecord>()
  {
    @Override
    public int compare( ITypeInfoFingerprintRecord o1, ITypeInfoFingerprintRecord o2 )
    {
      // Compares the feature names' string forms with case ignored, so names that differ only in
      // case, such as a.Foo and a.foo, compare as 0.
      return String.CASE_INSENSITIVE_ORDER.compare( o1.getTypeInfoIDFeatureName().toString(),
                                                    o2.getTypeInfoIDFeatureName().toString() );
    }
  };

  private final FeatureInfoID _typeInfoID;
  private final String _fingerprint;
  private final boolean _needsToBeDiffed;
  /**
   * Not final, unlike the other fields, because markErrant sets it after construction.
   */
  private boolean _errant;

  public TypeInfoFingerprintRecord( FeatureInfoID typeInfoID, FP64 fingerprint, boolean needsToBeDiffed, boolean errant )
  {
    // Converts the FP64 to hex at once, so records built either way compare on the same text.
    this( typeInfoID, fingerprint.toHexString(), needsToBeDiffed, errant );
  }

  /**
   * For rows read back from the database, which hold the fingerprint as a hex string.
   */
  public TypeInfoFingerprintRecord( FeatureInfoID typeInfoID, String fingerprint, boolean needsToBeDiffed, boolean errant )
  {
    _typeInfoID = typeInfoID;
    _fingerprint = fingerprint;
    _needsToBeDiffed = needsToBeDiffed;
    _errant = errant;
  }

  public FeatureInfoID getTypeInfoID()
  {
    return _typeInfoID;
  }

  public CaseInsensitiveCharSequence getTypeInfoIDFeatureName()
  {
    return _typeInfoID.getFeatureName();
  }

  public String getFingerprint()
  {
    return _fingerprint;
  }

  public boolean isNeedsToBeDiffed()
  {
    return _needsToBeDiffed;
  }

  public boolean isErrant()
  {
    return _errant;
  }

  public void markErrant()
  {
    // Changing this flag leaves hashCode unchanged, so a record already in a HashSet can still be
    // found there.
    _errant = true;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( !( o instanceof TypeInfoFingerprintRecord ) )
    {
      return false;
    }
    TypeInfoFingerprintRecord that = (TypeInfoFingerprintRecord)o;
    // The same type with a different fingerprint is unequal, while the same type and fingerprint
    // with different flags is equal.
    return Objects.equals( _typeInfoID, that._typeInfoID ) && Objects.equals( _fingerprint, that._fingerprint );
  }

  @Override
  public int hashCode()
  {
    return 31 * Objects.hashCode( _typeInfoID ) + Objects.hashCode( _fingerprint );
  }

  @Override
  public String toString()
  {
    // Each flag is printed only when it is true.
    return _typeInfoID + " fingerprint " + _fingerprint +
           ( _needsToBeDiffed ? " needs-to-be-diffed" : "" ) + ( _errant ? " errant" : "" );
  }
}
