// Stand-in for ActiveAndroid (com.activeandroid), the SQLite ORM: not served by Maven Central
// (com.michaelpardo:activeandroid is refused). A model class's table.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    String id() default "Id";
}
