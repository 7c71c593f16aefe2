/*
 * Lets ActiveAndroid keep a single TYUserPublicInfo object in a string column by writing it as
 * JSON with a shared Gson instance. deserialize parses the text back into one object, serialize
 * writes it out, and a null value passes through unchanged both ways.
 */
package com.elrirel.data.orm.typeserializers;

import com.google.gson.Gson;
import com.elrirel.data.TYUserPublicInfo;

import com.activeandroid.serializer.TypeSerializer;

public class TYUserPublicInfoSerializer extends TypeSerializer {
    static final Gson GSON = new Gson();

    @Override
    public Class<?> getDeserializedType() {
        return TYUserPublicInfo.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public TYUserPublicInfo deserialize(Object o) {
        if (o == null) {
            return null;
        }
        String msg = (String) o;
        TYUserPublicInfo src = GSON.fromJson(msg,TYUserPublicInfo.class);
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
