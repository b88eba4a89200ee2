// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.util.fingerprint;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 64-bit fingerprint of a text: the first eight bytes of its SHA-256 digest.
 */
public final class FP64
{
  private final long _value;

  /**
   * Gosu's FP64 computes a Rabin polynomial fingerprint, so its values differ from these.
   */
  public FP64( CharSequence text )
  {
    try
    {
      byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( text.toString().getBytes( StandardCharsets.UTF_8 ) );
      _value = ByteBuffer.wrap( digest ).getLong();
    }
    catch( NoSuchAlgorithmException e )
    {
      throw new IllegalStateException( e );
    }
  }

  public String toHexString()
  {
    return Long.toHexString( _value );
  }

  @Override
  public boolean equals( Object o )
  {
    return o instanceof FP64 && ((FP64)o)._value == _value;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode( _value );
  }
}
