package gw.lang.tidb;

/**
 * Marker for everything the type info database stores.
 */
public interface IRecord
{
}
