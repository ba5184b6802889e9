/*
 * Stand-in for the flavour switch's annotation on an implementation; value is the flavour
 * annotation, none (SpdtActual itself) for the default.
 */
package com.unionyy.mobile.spdt.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SpdtActual {
    Class<? extends Annotation> value() default SpdtActual.class;
}
