package gw.lang.tidb;

/**
 * Marks a type whose source the type info database indexes.
 */
public interface ITypeInfoDatabaseIndexableType
{
}
