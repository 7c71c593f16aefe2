/*
 * Maps a MyTag array to and from a JSON string column for ActiveAndroid through a shared Gson
 * instance. deserialize rebuilds the array from the stored text and serialize produces the text.
 * Null stays null in either direction.
 */
package com.elrirel.data.orm.typeserializers;

import com.google.gson.Gson;
import com.elrirel.data.MyTag;

import com.activeandroid.serializer.TypeSerializer;

public class TagArraySerializer extends TypeSerializer {
    static final Gson GSON = new Gson();

    @Override
    public Class<?> getDeserializedType() {
        return MyTag[].class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public MyTag[] deserialize(Object o) {
        if (o == null) {
            return null;
        }
        String msg = (String) o;
        MyTag[] src = GSON.fromJson(msg,MyTag[].class);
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
