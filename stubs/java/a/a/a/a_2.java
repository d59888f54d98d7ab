// Stand-in for the permission helper's "after permission granted" annotation, under its decompiled
// name: marks a method to run once the permissions of request code a() are granted.
package a.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface a_2 {
    int a();
}
