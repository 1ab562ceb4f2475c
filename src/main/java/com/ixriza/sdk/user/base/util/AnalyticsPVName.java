/*
 * Annotation placed on a page class to give it a page-view name. RUNTIME retention keeps it
 * readable by reflection while the app runs, and the TYPE target allows it only on type
 * declarations.
 */
package com.ixriza.sdk.user.base.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The page name a user-centre page reports its page views under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnalyticsPVName {
    String pvName();
}
