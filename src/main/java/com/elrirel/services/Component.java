package com.elrirel.services;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime by the component scan; the componentId value becomes the registry key, so a
 * class left on the default registers under the empty id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Keep
public @interface Component {
    /**
     * Class component's id, identifies unique component to the outside.
     */
    String componentId() default "";
}
