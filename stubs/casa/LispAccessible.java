/*
 * Stand-in for the agent platform (not available): marks a method that
 * Agent.createCasaLispOperators makes a Lisp operator.
 */
package casa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LispAccessible {
  /** the operator's name; the method's name where empty */
  String name() default "";
  String help() default "";
  /** names the parameters in order, so ":name value" can bind them */
  Argument[] arguments() default {};

  @Retention(RetentionPolicy.RUNTIME)
  @interface Argument {
    String name();
    String help() default "";
  }
}
