/*
 * Adds no members; it only narrows ITypeInfoDatabase as a marker type.
 */
package gw.lang.tidb;

public interface ITypeInfoDatabaseWithFingerprintRecords extends ITypeInfoDatabase
{
}
