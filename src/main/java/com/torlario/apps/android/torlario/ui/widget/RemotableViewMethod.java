/*
 * Marker annotation for methods, kept at run time so reflection can find it; it carries no values.
 */
package com.torlario.apps.android.torlario.ui.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RemotableViewMethod {
}
