/*
 * Immutable pair of two strings. Both are set once by the constructor and read back through the
 * getters.
 */
package xlarge.dk.progressivemedia.rflib.billing;

public final class StringPair
{
  private String first;
  private String second;

  public StringPair(String f, String s)
  {
    first = f;
    second = s;
  }

  public String getFirst()
  {
    return first;
  }

  public String getSecond()
  {
    return second;
  }
}
