/*
 * Stand-in for the agent platform (not available): marks a field as part of the agent's
 * persistent state. This stand-in keeps no state between runs.
 */
package casa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CasaPersistent {
}
