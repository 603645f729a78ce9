/*
 * Stand-in for the semantic language library (not served): one field of an answer to
 * Agent.queryRef.
 */
package jade.semantics.lang.sl.grammar;

public class Term {
  private final String text;

  public Term(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
