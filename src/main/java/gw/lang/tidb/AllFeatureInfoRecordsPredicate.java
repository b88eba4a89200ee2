/*
 * A single-constant enum serves as a shared, stateless predicate whose test ignores its argument.
 */
package gw.lang.tidb;

import java.util.function.Predicate;

/**
 * Accepts every feature info record.
 */
public enum AllFeatureInfoRecordsPredicate implements Predicate<IFeatureInfoRecord>
{
  INSTANCE;

  public boolean test( IFeatureInfoRecord record )
  {
    return true;
  }
}
