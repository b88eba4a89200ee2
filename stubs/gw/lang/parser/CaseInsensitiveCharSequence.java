// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser;

import java.util.Locale;

/**
 * A text that equals another text of any case.
 */
public final class CaseInsensitiveCharSequence implements CharSequence
{
  private final String _text;

  private CaseInsensitiveCharSequence( String text )
  {
    _text = text;
  }

  public static CaseInsensitiveCharSequence get( CharSequence text )
  {
    return text instanceof CaseInsensitiveCharSequence ? (CaseInsensitiveCharSequence)text : new CaseInsensitiveCharSequence( text.toString() );
  }

  public int length()
  {
    return _text.length();
  }

  public char charAt( int index )
  {
    return _text.charAt( index );
  }

  public CharSequence subSequence( int start, int end )
  {
    return _text.subSequence( start, end );
  }

  @Override
  public boolean equals( Object o )
  {
    return o instanceof CaseInsensitiveCharSequence && _text.equalsIgnoreCase( ((CaseInsensitiveCharSequence)o)._text );
  }

  @Override
  public int hashCode()
  {
    return _text.toLowerCase( Locale.ROOT ).hashCode();
  }

  @Override
  public String toString()
  {
    return _text;
  }
}
