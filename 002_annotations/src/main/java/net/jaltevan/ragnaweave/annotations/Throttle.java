package net.jaltevan.ragnaweave.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ensures the method executes at most once per {@code value} milliseconds.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface Throttle {
    /**
     * Required, with no default: every use must state the window in milliseconds.
     */
    long value();
}
