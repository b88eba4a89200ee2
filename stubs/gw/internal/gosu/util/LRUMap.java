// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry past its maximum size.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V>
{
  private final int _maxSize;

  public LRUMap( int maxSize )
  {
    super( 16, 0.75f, true );
    _maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry( Map.Entry<K, V> eldest )
  {
    return size() > _maxSize;
  }
}
