/*
 * Source-only marker annotation for parameters; it is discarded after compilation and adds no
 * runtime behaviour.
 */
package com.cydavik.dialoglib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER})
public @interface LAnimationsType$AAnimationsType{}
