/*
 * Stand-in for the flavour switch's XIAOMI flavour annotation.
 */
package com.unionyy.mobile.spdt.annotation;

public @interface XIAOMI {
}
