/*
 * An action whose perform applies it and whose undo reverses it.
 */
package com.elrirel.utils;

public abstract class UserAction {

    abstract public void perform();

    abstract public void undo();
}
