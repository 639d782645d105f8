/*
 * Runtime field annotation that marks a JSON column; a non-empty name replaces the field name as
 * key.
 */
package com.milelin.base.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface JsonColumn {
	public String name() default "";

}
