/*
 * Stand-in for the flavour switch's MEIPAI flavour annotation.
 */
package com.unionyy.mobile.spdt.annotation;

public @interface MEIPAI {
}
