// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.util;

public interface IProgressCallback
{
  int getProgress();

  void setLength( int length );

  void updateProgress( int progress, String message, String[] args );
}
