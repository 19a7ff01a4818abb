package com.apptimize;

// Two-way mapping between a model object and its encoded (JSON) form.
public interface Converter<S, T> {
    S encode(T instance);

    T decode(S encoded);

    Class<S> encodedClass();

    /**
     * May name a subclass of T, the concrete type that decode produces.
     */
    Class<? extends T> decodedClass();
}
