/*
 * Wraps another JSONObject converter so drawable info travels with each object. encode lets the
 * delegate build the JSON and then has the instance write itself into it. decode lets the delegate
 * build the instance and then attaches the DrawableInfo read from the same JSON. Instances are
 * created only through the of factory.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonMapperAdapter<E extends DrawableWrapper> implements Converter<JSONObject, E> {

    private Converter<JSONObject, E> converterDelegate;

    public static <E extends DrawableWrapper> JsonMapperAdapter<E> of(Converter<JSONObject, E> delegate) {
        return new JsonMapperAdapter<E>(delegate);
    }

    private JsonMapperAdapter(Converter<JSONObject, E> delegate)
    {
        converterDelegate = delegate;
    }

    @Override
    public JSONObject encode(E instance)
    {
        JSONObject result = converterDelegate.encode(instance);
        instance.writeTo(result);
        return result;
    }

    @Override
    public E decode(JSONObject encoded)
    {
        E object = converterDelegate.decode(encoded);
        DrawableInfo info = DrawableInfo.fromJson(encoded);
        object.setInfo(info);
        return object;
    }

    @Override
    public Class<JSONObject> encodedClass()
    {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> decodedClass()
    {
        return converterDelegate.decodedClass();
    }
}
