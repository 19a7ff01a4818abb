package com.apptimize;

final class LongParser implements StringParser<Long> {
    @Override // com.apptimize.StringParser
    public Long parse(String string) {
        return Long.valueOf(string);
    }
}
