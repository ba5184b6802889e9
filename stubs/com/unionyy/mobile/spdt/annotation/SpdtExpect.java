/*
 * Stand-in for the flavour switch's annotation that marks an interface with one implementation per flavour.
 */
package com.unionyy.mobile.spdt.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SpdtExpect {
}
