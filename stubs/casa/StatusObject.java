/*
 * Stand-in for the agent platform (not available): a status with an object, such as the
 * answer to a request. A negative status is a failure or a timeout.
 */
package casa;

public class StatusObject<T> {
  final int status;
  final T object;
  final String explanation;

  public StatusObject(int status, T object, String explanation) {
    this.status = status;
    this.object = object;
    this.explanation = explanation;
  }

  public T getObject() {
    return object;
  }

  public int getStatusValue() {
    return status;
  }

  @Override
  public String toString() {
    return "status " + status + ": " + explanation + (object == null ? "" : "\n" + object);
  }
}
