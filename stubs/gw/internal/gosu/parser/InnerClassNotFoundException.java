// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

public class InnerClassNotFoundException extends RuntimeException
{
}
