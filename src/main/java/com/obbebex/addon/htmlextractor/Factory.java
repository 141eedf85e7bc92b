/*
 * Declares one no-argument method, create(), that produces a value of type T.
 */
package com.obbebex.addon.htmlextractor;

public interface Factory<T> {

   T create();

}
