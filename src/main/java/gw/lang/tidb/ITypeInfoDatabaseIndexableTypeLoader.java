/*
 * Lets a type loader answer, for each fully qualified name, whether its type is indexed.
 */
package gw.lang.tidb;

public interface ITypeInfoDatabaseIndexableTypeLoader
{
  boolean shouldIndex( String fullyQualifiedTypeName );
}
