/*
 * Generic reply wrapping one value; toString adds the value after the parent's status text.
 */
package com.elrirel.data;

public class MyHttpReturnValue<T> extends TYJsonStatusRes {
    public T value;

    @Override
    public String toString() {
        return "MyHttpReturnValue{" +
                super.toString()+
                "value=" + value +
                '}';
    }
}
