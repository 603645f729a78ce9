/*
 * Stand-in for the agent platform (not available): a URL that names no agent.
 */
package casa.exceptions;

public class URLDescriptorException extends Exception {
  public URLDescriptorException(String message) {
    super(message);
  }
}
