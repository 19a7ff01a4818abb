package com.apptimize;

final class LongParser implements StringParser<Long> {
    @Override // com.apptimize.StringParser
    public Long fromString(String string) {
        return Long.valueOf(string);
    }
}
