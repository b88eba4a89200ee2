// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.util;

public interface IStagedProgressCallback extends IProgressCallback
{
  void reset( int numStages, int[] stagePercentages );

  void updateProgress( String message, String[] args );
}
