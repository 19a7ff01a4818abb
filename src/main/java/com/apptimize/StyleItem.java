package com.apptimize;

// A single style entry: the resource a binding of the config refers to.
class StyleItem {
    private final String styleName;

    StyleItem(String styleName) {
        this.styleName = styleName;
    }

    String getStyleName() {
        return styleName;
    }
}
