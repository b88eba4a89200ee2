// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A node of a declared class's parse tree, at an offset, length, line and column of its source.
 * The host builds the tree; no source is parsed.
 */
public abstract class ParsedElement implements IParsedElement
{
  private ParsedElement _parent;
  private final List<ParsedElement> _children = new ArrayList<ParsedElement>();
  private int _offset;
  private int _length;
  private int _line;
  private int _column;

  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    throw new ParsedElementDispatch.NoDispatchDefinedException();
  }

  public IParsedElement getParent()
  {
    return _parent;
  }

  public IParsedElement findAncestorParsedElementByType( Class type )
  {
    for( ParsedElement parent = _parent; parent != null; parent = parent._parent )
    {
      if( type.isInstance( parent ) )
      {
        return parent;
      }
    }
    return null;
  }

  public <E extends ParsedElement> E add( E child )
  {
    ((ParsedElement)child)._parent = this;
    _children.add( child );
    return child;
  }

  public List<ParsedElement> getChildren()
  {
    return _children;
  }

  void setLocation( int offset, int length, int line, int column )
  {
    _offset = offset;
    _length = length;
    _line = line;
    _column = column;
  }

  /**
   * The usage record of this element, or null for an element that uses no feature.
   */
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return null;
  }

  /**
   * The feature is owned by its container; the enclosing feature is the top of the stack and the
   * qualifying enclosing feature its bottom, the outermost type.
   */
  public FeatureInfoRecord makeRecord( IFeatureInfo feature, Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    if( feature == null )
    {
      return null;
    }
    IFeatureInfo enclosing = enclosingFeatures.isEmpty() ? null : enclosingFeatures.peek();
    IFeatureInfo qualifying = enclosingFeatures.isEmpty() ? null : enclosingFeatures.firstElement();
    return new FeatureInfoRecord( feature, feature.getContainer(), enclosing, qualifying, _offset, _length, _line, _column, defUse, this );
  }
}
