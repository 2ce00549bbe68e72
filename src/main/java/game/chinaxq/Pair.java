/*
 * Mutable pair of two ints with public fields, set by the constructor.
 */
package game.chinaxq;

public final class Pair {

  public int first,second;

  public Pair(int f,int s) {
    first=f;
    second=s;
  }

}
