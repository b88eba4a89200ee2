/*
 * Drives the type info database service from start to finish against the demo classes. It declares
 * the classes, initializes the service on a directory, and prints the answer of every finder
 * query. Then it edits Sub, reports the change through the source diff handler, and compares Sub's
 * records before and after. Finally it shuts down and initializes again on the same directory to
 * print what was stored. Every query result goes through print or printInheritance, which sort the
 * output lines so the listing does not depend on set iteration order.
 */
package demo;

import gw.internal.gosu.tidb.FeatureInfoID;
import gw.internal.gosu.tidb.TypeInfoDatabaseInitImpl;
import gw.lang.parser.IParsedElement;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IInheritanceRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Plays the host: declares classes, starts the service, asks every finder, edits a class and
 * restarts. Run with a database directory as its argument.
 */
public class TypeInfoDatabaseExample
{
  public static void main( String[] args )
  {
    // Falls back to a directory under target when no argument is given. mkdirs creates any missing
    // parent directories, and its result is not checked.
    String dir = args.length > 0 ? args[0] : "target/example-db";
    new java.io.File( dir ).mkdirs();
    // The classes are declared before the service is started.
    DemoClasses demo = DemoClasses.declare();
    TypeInfoDatabaseInitImpl service = new TypeInfoDatabaseInitImpl();

    System.out.println( "start: initializeForProduction returned " + service.initializeForProduction( dir, null ) );
    FeatureInfoRecordFinder finder = service.getFeatureInfoRecordFinder();
    InheritanceInfoRecordFinder inheritance = service.getInheritenceInfoRecordFinder();
    // TYPEREF ids built by name serve as keys for the type-level queries below.
    FeatureInfoID base = typeId( "demo.Base" );
    FeatureInfoID sub = typeId( "demo.Sub" );
    FeatureInfoID caller = typeId( "demo.Caller" );

    print( "usages of Base.doIt (widened to Sub)", finder.findUsages( demo.baseDoIt ) );
    print( "usages of property Name (with its accessor)", finder.findUsages( demo.name ) );
    print( "usages of class Sub", finder.findUsages( demo.sub.getClassStatement() ) );
    // findDeclaration returns one record, or null. The singleton lets print handle it, and print
    // shows a null element as "none".
    print( "declaration of 'new Sub()'", Collections.singleton( finder.findDeclaration( (IParsedElement)demo.newSub ) ) );
    print( "declaration of (demo.Base, doIt( int ))", Collections.singleton( finder.findDeclaration( "demo.Base", "doIt( int )" ) ) );
    print( "findByName doIt", finder.findByName( "doIt" ) );
    print( "methods that override Base.doIt", finder.findMethodsThatOverrideThis( demo.baseDoIt ) );
    print( "method overridden by Sub.doIt", Collections.singleton( finder.findMethodThatIsOverriddenByThis( demo.subDoItStatement ) ) );
    print( "records in source of Sub", finder.findRecordsInSource( sub ) );
    printInheritance( "supertypes of Sub", inheritance.findSupertypes( "demo.Sub" ) );
    printInheritance( "subtypes of Base", inheritance.findSubtypes( base ) );
    System.out.println( "fingerprint of Caller: " + finder.findFingerprint( caller ).getFingerprint() );
    print( "local finder of Caller: usages of Sub.extra", service.getFeatureInfoRecordFinderForAllLocalFeatures( "demo.Caller" ).findUsages( demo.subExtra ) );
    print( "local and persisted: declaration of Base.doIt", Collections.singleton( service.getFeatureInfoRecordFinderForLocalAndPersistedSources( "demo.Caller" ).findDeclaration( demo.baseDoIt ) ) );

    // Snapshot of Sub's records taken before the edit, so they can be matched against the records
    // read afterwards.
    Set<IFeatureInfoRecord> before = finder.findRecordsInSource( sub );
    demo.editSub();
    // Tells the service that the source of demo.Sub has changed.
    service.getSourceDiffHandler().handleSourceDiff( "demo.Sub" );
    // Without diffing, so that the finder shows what the edit left marked before it is re-diffed.
    service.runWithoutDiffing( () -> {
      FeatureInfoRecordFinder unchecked = service.getFeatureInfoRecordFinder();
      Set<IFeatureInfoRecord> after = unchecked.findRecordsInSource( sub );
      List<IFeatureInfoRecord> vanished = new ArrayList<IFeatureInfoRecord>();
      List<IFeatureInfoRecord> moved = new ArrayList<IFeatureInfoRecord>();
      for( IFeatureInfoRecord old : before )
      {
        // Records are matched by feature, owner and DefUse, ignoring position. No match means the
        // record vanished. A match on another line means it moved, as the inserted comment line
        // pushes Sub's body down by one.
        IFeatureInfoRecord now = sameFeature( old, after );
        if( now == null )
        {
          vanished.add( old );
        }
        else if( now.getLineNumber() != old.getLineNumber() )
        {
          moved.add( now );
        }
      }
      print( "after editing Sub: records that moved", moved );
      print( "after editing Sub: records that vanished", vanished );
      // Lists the types whose fingerprint records are marked for re-diffing after the edit.
      for( ITypeInfoFingerprintRecord record : unchecked.findTypesThatNeedToBeDiffed() )
      {
        System.out.println( "after editing Sub: marked for re-diffing: " + record.getTypeInfoID().getFeatureName() );
      }
    } );
    // Asked after runWithoutDiffing has returned, to compare with the usages printed before the
    // edit.
    print( "after editing Sub: usages of Base.doIt", service.getFeatureInfoRecordFinder().findUsages( demo.baseDoIt ) );
    System.out.println( "after re-diffing: types still marked: " + service.getFeatureInfoRecordFinder().findTypesThatNeedToBeDiffed().size() );
    // The service is shut down before it is initialized again on the same directory.
    service.shutdown();

    // The second start reads the same directory, so Sub's records printed next come from what the
    // first run stored.
    System.out.println( "restart: initializeForProduction returned " + service.initializeForProduction( dir, null ) );
    print( "restart: records in source of Sub", service.getFeatureInfoRecordFinder().findRecordsInSource( sub ) );
    service.shutdown();
  }

  private static FeatureInfoID typeId( String name )
  {
    return new FeatureInfoID( IFeatureInfoId.FeatureType.TYPEREF, name );
  }

  /**
   * Returns the first record with the same feature id, DefUse value and owning id, regardless of
   * position, or null. Owners are compared through String.valueOf, so two null owners match as
   * "null". Two old records can match the same new record.
   */
  private static IFeatureInfoRecord sameFeature( IFeatureInfoRecord old, Set<IFeatureInfoRecord> records )
  {
    for( IFeatureInfoRecord record : records )
    {
      if( record.getFeatureInfoID().equals( old.getFeatureInfoID() ) && record.getDefUseValue() == old.getDefUseValue() &&
          String.valueOf( record.getOwningFeatureInfoID() ).equals( String.valueOf( old.getOwningFeatureInfoID() ) ) )
      {
        return record;
      }
    }
    return null;
  }

  /**
   * Casts each element to IFeatureInfoRecord. A null element prints as "none". Each line shows the
   * qualifying enclosing name, the feature name, DECL or READ, and line:column. Any DefUse other
   * than DECL is shown as READ. The header ends in "none" when the collection is empty.
   */
  private static void print( String question, Collection<?> records )
  {
    List<String> lines = new ArrayList<String>();
    for( Object o : records )
    {
      IFeatureInfoRecord r = (IFeatureInfoRecord)o;
      lines.add( r == null ? "none" : r.getQualifyingEnclosingFeatureInfoID().getFeatureName() + " " + r.getFeatureInfoID().getFeatureName() + " " +
                                      (r.getDefUseValue() == IFeatureInfoRecord.DefUse.DECL.getValue() ? "DECL" : "READ") + " " + r.getLineNumber() + ":" + r.getColumnNumber() );
    }
    Collections.sort( lines );
    System.out.println( question + ": " + (lines.isEmpty() ? "none" : "") );
    for( String line : lines )
    {
      System.out.println( "  " + line );
    }
  }

  /**
   * One "X extends Y" line per inheritance record, sorted and printed as a single list.
   */
  private static void printInheritance( String question, Set<? extends IInheritanceRecord> records )
  {
    List<String> lines = new ArrayList<String>();
    for( IInheritanceRecord r : records )
    {
      lines.add( r.getSubtypeTypeInfoID().getFeatureName() + " extends " + r.getSupertypeTypeInfoID().getFeatureName() );
    }
    Collections.sort( lines );
    System.out.println( question + ": " + lines );
  }
}
