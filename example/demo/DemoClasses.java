/*
 * Builds three demo classes (Base, Sub extending Base, and Caller, which uses both), each with a
 * hand-made parse tree that ties pieces of its source text to its methods, properties and
 * constructor, and registers them with GosuClassTypeLoader. declare() clears the loader and then
 * declares them in a fixed order. Sub's tree refers to Base's infos, and Caller's tree refers to
 * Sub's constructor and to Sub's and Base's methods, so each class must exist before the next one
 * is built. editSub() declares Sub again from edited text and reassigns only the Sub fields. Base
 * and Caller keep pointing at the infos they were built with.
 */
package demo;

import gw.internal.gosu.parser.GosuClass;
import gw.internal.gosu.parser.GosuClassTypeLoader;
import gw.internal.gosu.parser.GosuConstructorInfo;
import gw.internal.gosu.parser.GosuMethodInfo;
import gw.internal.gosu.parser.GosuParameterInfo;
import gw.internal.gosu.parser.GosuPropertyInfo;
import gw.internal.gosu.parser.JavaType;
import gw.internal.gosu.parser.expressions.BeanMethodCallExpression;
import gw.internal.gosu.parser.expressions.FieldAccess;
import gw.internal.gosu.parser.expressions.Identifier;
import gw.internal.gosu.parser.expressions.NewExpression;
import gw.internal.gosu.parser.expressions.ParameterDeclaration;
import gw.internal.gosu.parser.expressions.TypeLiteral;
import gw.internal.gosu.parser.statements.ClassStatement;
import gw.internal.gosu.parser.statements.FunctionStatement;
import gw.internal.gosu.parser.statements.PropertyStatement;

/**
 * The host's part: declares three classes through the stand-in type system, with the parse trees
 * a compiler would give their sources, and edits one of them.
 */
public class DemoClasses
{
  /**
   * doIt's body returns Name, so Base's tree records a read of its own property inside doIt.
   */
  public static final String BASE_SOURCE =
    "package demo\n" +
    "class Base {\n" +
    "  property get Name() : String { return \"base\" }\n" +
    "  function doIt(n : int) : String { return Name }\n" +
    "}\n";
  public static final String SUB_SOURCE =
    "package demo\n" +
    "class Sub extends Base {\n" +
    "  function doIt(n : int) : String { return \"sub\" }\n" +
    "  function extra() : int { return 1 }\n" +
    "}\n";
  /**
   * Compared with SUB_SOURCE, one comment line sits above the class, so every later line moves
   * down by one, and extra() is gone while Caller still calls it.
   */
  public static final String EDITED_SUB_SOURCE =
    "package demo\n" +
    "// extra() is gone\n" +
    "class Sub extends Base {\n" +
    "  function doIt(n : int) : String { return \"sub\" }\n" +
    "}\n";
  /**
   * b is typed Base, so b.doIt, b.Name and b.@Name() refer to Base's features, and s.doIt and
   * s.extra() refer to Sub's.
   */
  public static final String CALLER_SOURCE =
    "package demo\n" +
    "class Caller {\n" +
    "  function run(s : Sub) : String {\n" +
    "    var b : Base = new Sub()\n" +
    "    s.extra()\n" +
    "    return b.doIt(1) + s.doIt(2) + b.Name + b.@Name()\n" +
    "  }\n" +
    "}\n";

  /**
   * Public so the example can pass these exact instances to the finders as query keys.
   */
  public GosuClass base;
  public GosuClass sub;
  public GosuClass caller;
  public GosuMethodInfo baseDoIt;
  public GosuPropertyInfo name;
  public GosuMethodInfo nameGetter;
  public GosuMethodInfo subDoIt;
  /**
   * Only assigned when Sub is declared with extra(), so after editSub it still holds the info from
   * the first declaration.
   */
  public GosuMethodInfo subExtra;
  public GosuConstructorInfo subConstructor;
  public FunctionStatement subDoItStatement;
  public NewExpression newSub;

  public static DemoClasses declare()
  {
    DemoClasses demo = new DemoClasses();
    // Clearing first means a second call to declare() does not find classes left over from the
    // first.
    GosuClassTypeLoader.instance().clear();
    demo.declareBase();
    demo.declareSub( SUB_SOURCE, true );
    demo.declareCaller();
    return demo;
  }

  private void declareBase()
  {
    base = new GosuClass( "demo.Base", null, BASE_SOURCE );
    // The property and its accessor "@Name" are separate infos, so a read of Name and a call of
    // @Name() are distinct features.
    name = base.getTypeInfo().addProperty( "Name", new JavaType( "java.lang.String" ) );
    nameGetter = base.getTypeInfo().addMethod( "@Name" );
    baseDoIt = base.getTypeInfo().addMethod( "doIt" );
    ClassStatement cs = base.getClassStatement();
    base.at( "Base", 1, cs.getClassDeclaration() );
    PropertyStatement property = cs.add( base.at( "Name", 1, new PropertyStatement( name ) ) );
    // The accessor's function statement is added under the property statement, not directly under
    // the class.
    property.add( base.at( "Name", 1, new FunctionStatement( nameGetter ) ) );
    FunctionStatement doIt = cs.add( base.at( "doIt", 1, new FunctionStatement( baseDoIt ) ) );
    doIt.add( base.at( "n : int", 1, new ParameterDeclaration( baseDoIt.addParameter( "n", new JavaType( "int" ) ) ) ) );
    // This identifier is the read of Name inside doIt's body.
    doIt.add( base.at( "Name", 2, new Identifier( name ) ) );
    GosuClassTypeLoader.instance().declare( base );
  }

  /**
   * Redeclaring the name replaces the class.
   */
  private void declareSub( String source, boolean withExtra )
  {
    // base is the supertype, so declareBase must already have run.
    sub = new GosuClass( "demo.Sub", base, source );
    subConstructor = sub.getTypeInfo().addConstructor();
    subDoIt = sub.getTypeInfo().addMethod( "doIt" );
    ClassStatement cs = sub.getClassStatement();
    sub.at( "Sub", 1, cs.getClassDeclaration() );
    // The extends clause is recorded as a type literal of Base, that is, a usage of Base inside
    // Sub.
    cs.add( sub.at( "Base", 1, new TypeLiteral( base ) ) );
    subDoItStatement = cs.add( sub.at( "doIt", 1, new FunctionStatement( subDoIt ) ) );
    subDoItStatement.add( sub.at( "n : int", 1, new ParameterDeclaration( subDoIt.addParameter( "n", new JavaType( "int" ) ) ) ) );
    // Only the original source declares extra(). For the edited source neither the method nor its
    // statement is built.
    if( withExtra )
    {
      subExtra = sub.getTypeInfo().addMethod( "extra" );
      cs.add( sub.at( "extra", 1, new FunctionStatement( subExtra ) ) );
    }
    GosuClassTypeLoader.instance().declare( sub );
  }

  private void declareCaller()
  {
    caller = new GosuClass( "demo.Caller", null, CALLER_SOURCE );
    GosuMethodInfo run = caller.getTypeInfo().addMethod( "run" );
    FunctionStatement f = caller.getClassStatement().add( caller.at( "run", 1, new FunctionStatement( run ) ) );
    caller.at( "Caller", 1, caller.getClassStatement().getClassDeclaration() );
    // The parameter's type is sub, the current Sub class, so Caller's signature depends on it.
    GosuParameterInfo s = run.addParameter( "s", sub );
    f.add( caller.at( "s : Sub", 1, new ParameterDeclaration( s ) ) );
    f.add( caller.at( "Sub", 1, new TypeLiteral( sub ) ) );
    f.add( caller.at( "Base", 1, new TypeLiteral( base ) ) );
    // Kept so the example can ask the finder for the declaration behind this expression.
    newSub = f.add( caller.at( "new Sub()", 1, new NewExpression( subConstructor ) ) );
    f.add( caller.at( "s.", 1, new Identifier( s ) ) );
    // Uses subExtra, which is null unless Sub was declared with extra() before Caller.
    f.add( caller.at( "extra", 1, new BeanMethodCallExpression( subExtra ) ) );
    // b is declared as Base, so this doIt call is bound to Base.doIt. The next one, on s, is bound
    // to Sub.doIt.
    f.add( caller.at( "doIt", 1, new BeanMethodCallExpression( baseDoIt ) ) );
    f.add( caller.at( "doIt", 2, new BeanMethodCallExpression( subDoIt ) ) );
    // b.Name is a field access on Base by name, unlike b.@Name(), which is a call of the accessor
    // method.
    f.add( caller.at( "Name", 1, new FieldAccess( base, "Name" ) ) );
    f.add( caller.at( "@Name()", 1, new BeanMethodCallExpression( nameGetter ) ) );
    GosuClassTypeLoader.instance().declare( caller );
  }

  /**
   * Inserts a line above Sub's code and removes its method extra(), which Caller calls.
   */
  public void editSub()
  {
    // Replaces sub, subConstructor, subDoIt and subDoItStatement. The tree of caller still points
    // at the earlier Sub infos.
    declareSub( EDITED_SUB_SOURCE, false );
  }
}
