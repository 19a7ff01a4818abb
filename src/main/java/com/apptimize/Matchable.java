/*
 * Exposes two condition lists, attributes and properties, for matching.
 */
package com.apptimize;

import java.util.List;

public interface Matchable {

    List<Condition> getAttributeList();
    List<Condition> getPropertyList();

}
