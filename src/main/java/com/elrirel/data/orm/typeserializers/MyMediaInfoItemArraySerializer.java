/*
 * Lets ActiveAndroid store a MyMediaInfoItem array column as a JSON string through one shared Gson
 * instance. deserialize parses the stored text back into an array, and serialize writes any given
 * object as JSON. A null value stays null in both directions.
 */
package com.elrirel.data.orm.typeserializers;

import com.google.gson.Gson;
import com.elrirel.data.MyMediaInfoItem;

import com.activeandroid.serializer.TypeSerializer;

public class MyMediaInfoItemArraySerializer extends TypeSerializer {
    static final Gson GSON = new Gson();

    @Override
    public Class<?> getDeserializedType() {
        return MyMediaInfoItem[].class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public MyMediaInfoItem[] deserialize(Object o) {
        if (o == null) {
            return null;
        }
        String msg = (String) o;
        MyMediaInfoItem[] src = GSON.fromJson(msg,MyMediaInfoItem[].class);
        return src;
    }

    @Override
    public String serialize(Object o) {
        if (o == null) {
            return null;
        }
        String str = GSON.toJson(o);
        return str;
    }
}
