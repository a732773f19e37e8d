package ir.io.arff;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assigns an index to a class method
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ArffData {

    public int pos() default Integer.MAX_VALUE;

    public int size() default 1;
    /** 
     * Optionale property for the attribute name in the generated arff.
     */
    public String name() default "";
}
