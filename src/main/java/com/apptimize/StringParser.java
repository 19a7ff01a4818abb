package com.apptimize;

public interface StringParser<T> {
    T fromString(String str);
}
