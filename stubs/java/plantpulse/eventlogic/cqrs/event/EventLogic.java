package plantpulse.eventlogic.cqrs.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * EventLogic
 *
 * Stand-in for the host platform's annotation: an event logic runs when an event matches its
 * condition, a Spark SQL boolean expression over the event's fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventLogic {

  String name();

  String condition();

  String description() default "";

  boolean enabled() default true;
}
