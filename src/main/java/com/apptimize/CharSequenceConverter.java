/*
 * Identity converter between stored strings and CharSequence properties. toNumber uses toString,
 * so styled or mutable text is stored as plain text, and a null value stays null.
 */
package com.apptimize;

class CharSequenceConverter implements ValueConverter<String, CharSequence> {
    @Override
    public CharSequence fromNumber(String value) {
        return value;
    }

    @Override
    public String toNumber(CharSequence value) {
        return value == null ? null : value.toString();
    }

    @Override
    public Class<String> getNumberType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getEnumType() {
        return CharSequence.class;
    }
}
