/*
 * Tests how FeatureInfoID shortens names, spells the names of generated methods and constructors,
 * and compares keys. Equality ignores the numeric id and case, so a key built without an id
 * matches a stored record.
 */
package gw.internal.gosu.tidb;

import gw.internal.gosu.parser.GosuClass;
import gw.internal.gosu.parser.GosuConstructorInfo;
import gw.internal.gosu.parser.JavaType;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoId.FeatureType;
import org.junit.Test;

import static org.junit.Assert.*;

public class FeatureInfoIDTest
{
  @Test
  public void relativeNameDropsArgumentsAndPackageButKeepsBareAt()
  {
    // The argument list is dropped, and so is the leading @ of a name that has arguments.
    assertEquals( "doIt", new FeatureInfoID( FeatureType.METHOD, "@doIt( int )" ).getRelativeFeatureName() );
    assertEquals( "Name", new FeatureInfoID( FeatureType.TYPEREF, "a.b.Name" ).getRelativeFeatureName() );
    // A bare @Name, with no arguments, keeps its @.
    assertEquals( "@Name", new FeatureInfoID( FeatureType.PROPERTY, "@Name" ).getRelativeFeatureName() );
  }

  @Test
  public void generatedIdsSpellParameters()
  {
    GosuClass c = new GosuClass( "p.Sub", null, "class Sub {}" );
    IFeatureInfoId method = FeatureInfoID.generateID( (IFeatureInfo)c.getTypeInfo().addMethod( "doIt" ) );
    assertEquals( FeatureType.METHOD, method.getFeatureType() );
    // A method with no parameters still gets empty parentheses.
    assertEquals( "doIt()", method.getFeatureName().toString() );

    GosuConstructorInfo ctor = c.getTypeInfo().addConstructor();
    ctor.addParameter( "n", new JavaType( "int" ) );
    ctor.addParameter( "s", new JavaType( "java.lang.String" ) );
    IFeatureInfoId ctorId = FeatureInfoID.generateID( (IFeatureInfo)ctor );
    assertEquals( FeatureType.CTOR, ctorId.getFeatureType() );
    // A constructor takes the short class name, with its parameter types separated by ", " inside
    // spaced parentheses.
    assertEquals( "Sub( int, java.lang.String )", ctorId.getFeatureName().toString() );
  }

  @Test
  public void equalityIgnoresNumericIdAndCaseButNotTypeOrName()
  {
    FeatureInfoID stored = new FeatureInfoID( 5, FeatureType.METHOD, "doIt()" );
    FeatureInfoID key = new FeatureInfoID( FeatureType.METHOD, "DOIT()" );
    assertEquals( stored, key );
    // The hash codes must also agree, so that a key with no id finds its stored record in hashed
    // collections.
    assertEquals( stored.hashCode(), key.hashCode() );
    assertNotEquals( stored, new FeatureInfoID( 5, FeatureType.PROPERTY, "doIt()" ) );
    assertNotEquals( stored, new FeatureInfoID( 5, FeatureType.METHOD, "doIt( int )" ) );
  }
}
