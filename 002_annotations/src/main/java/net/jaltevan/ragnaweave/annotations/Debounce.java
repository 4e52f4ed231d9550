package net.jaltevan.ragnaweave.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Delays the invocation until {@code value} milliseconds have passed without
 * another call. If another call arrives within that period, the timer is reset.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface Debounce {
    /**
     * Required, with no default. CLASS retention keeps it out of runtime reflection, so only
     * class-file tools can read it.
     */
    long value();
}
