/*
 * Stand-in for the build-time flavour switch: of() creates the @SpdtActual class nested beside the
 * @SpdtExpect interface for the flavour named by the system property spdt.flavor (e.g. XIAOMI),
 * else the one without a flavour.
 */
package com.unionyy.mobile.spdt;

import com.unionyy.mobile.spdt.annotation.SpdtActual;

public final class Spdt {

    public static <T> T of(Class<T> expect) {
        String flavor = System.getProperty("spdt.flavor", "");
        Class<?> chosen = null;
        for (Class<?> c : expect.getDeclaringClass().getDeclaredClasses()) {
            SpdtActual actual = c.getAnnotation(SpdtActual.class);
            if (actual == null || !expect.isAssignableFrom(c)) {
                continue;
            }
            if (actual.value().getSimpleName().equals(flavor)) {
                chosen = c;
                break;
            }
            if (actual.value() == SpdtActual.class && chosen == null) {
                chosen = c;
            }
        }
        if (chosen == null) {
            throw new IllegalStateException("no @SpdtActual for " + expect.getName());
        }
        try {
            return expect.cast(chosen.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
