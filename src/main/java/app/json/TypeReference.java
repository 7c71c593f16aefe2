/*
 * Declares shared type-token constants and one shared JsonFactory. All of them are created once,
 * when the class is first initialised. Each constant is its own anonymous subclass, so its type
 * argument stays recorded in that subclass's generic superclass.
 */
package app.json;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * Carries a fully-resolved generic type through an anonymous subclass.
 * Holds ready-made references for common value types and a shared {@link JsonFactory}.
 */
public abstract class TypeReference<T> {
    /**
     * Four constants carry Long: this one, boxedLongType, longAltType and longOtherType. They are
     * still four distinct objects, so any code that compares tokens by reference treats them as
     * different.
     */
    public static final TypeReference<Long> longType = new TypeReference<Long>() {
    };
    public static final TypeReference<Long> boxedLongType = new TypeReference<Long>() {
    };
    public static final TypeReference<Integer> integerType = new TypeReference<Integer>() {
    };
    public static final TypeReference<Long> longAltType = new TypeReference<Long>() {
    };
    public static final TypeReference<Long> longOtherType = new TypeReference<Long>() {
    };
    public static final TypeReference<Double> doubleType = new TypeReference<Double>() {
    };
    public static final TypeReference<Float> floatType = new TypeReference<Float>() {
    };
    public static final TypeReference<String> stringType = new TypeReference<String>() {
    };
    /**
     * The captured type argument here is the array type byte[], not a boxed element type.
     */
    public static final TypeReference<byte[]> bytesType = new TypeReference<byte[]>() {
    };
    public static final TypeReference<Boolean> booleanType = new TypeReference<Boolean>() {
    };
    public static final TypeReference<Object> objectType = new TypeReference<Object>() {
    };
    /**
     * Every caller reads this same instance through the static field. No second factory is made.
     */
    public static final JsonFactory jsonFactory = new JsonFactory();
}
