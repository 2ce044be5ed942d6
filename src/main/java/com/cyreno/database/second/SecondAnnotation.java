/*
 * Runtime-visible marker on a type. The manager's classpath scan uses it to find comparator
 * classes and never reads the string value.
 */
package com.cyreno.database.second;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SecondAnnotation {
	public String value();
}
