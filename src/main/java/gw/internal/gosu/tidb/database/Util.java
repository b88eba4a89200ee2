/*
 * Releases a mapped buffer's memory through reflection on sun.misc.Unsafe and wraps any reflective
 * failure in an unchecked exception.
 */
package gw.internal.gosu.tidb.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Helpers for the data files.
 */
public final class Util
{
  /**
   * Private, so the class is only reached through its static method.
   */
  private Util()
  {
  }

  /**
   * Unmaps a memory-mapped buffer at once instead of waiting for the garbage collector, so the
   * file can be truncated, deleted or mapped again. Null, heap and other non-direct buffers are
   * ignored. The buffer must not be used afterwards.
   * <p>
   * Uses sun.misc.Unsafe.invokeCleaner (JDK 9+, module jdk.unsupported).
   */
  public static void freeMemoryMappedFile( ByteBuffer buffer )
  {
    if( buffer == null || !buffer.isDirect() )
    {
      return;
    }
    try
    {
      // Every lookup failure here (no class, no field, no method, no access) is a
      // ReflectiveOperationException and is rethrown unchecked below.
      Class<?> unsafeClass = Class.forName( "sun.misc.Unsafe" );
      Field theUnsafe = unsafeClass.getDeclaredField( "theUnsafe" );
      // theUnsafe is a private static field, so access has to be opened before it can be read.
      theUnsafe.setAccessible( true );
      Method invokeCleaner = unsafeClass.getMethod( "invokeCleaner", ByteBuffer.class );
      // get(null) works because the field is static; the returned instance receives the cleaner
      // call.
      invokeCleaner.invoke( theUnsafe.get( null ), buffer );
    }
    catch( java.lang.reflect.InvocationTargetException e )
    {
      // invokeCleaner rejects slices and duplicates (IllegalArgumentException): leave those to the GC
      if( !( e.getCause() instanceof IllegalArgumentException ) )
      {
        // Any other failure inside invokeCleaner is rethrown with its real cause instead of the
        // reflective wrapper.
        throw new RuntimeException( "Could not unmap the buffer", e.getCause() );
      }
    }
    catch( ReflectiveOperationException e )
    {
      throw new RuntimeException( "Could not unmap the buffer", e );
    }
  }
}
