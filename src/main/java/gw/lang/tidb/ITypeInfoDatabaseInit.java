package gw.lang.tidb;

/**
 * The service through which the host starts and stops the type info database.
 */
public interface ITypeInfoDatabaseInit
{
}
