/*
 * Stand-in for the uni-app x runtime's mark of a field that JSON must fill.
 */
package io.dcloud.uts;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonNotNull {
}
