package com.apptimize;

import java.util.List;

public interface Matchable {

    List<Condition> getActiveItems();
    List<Condition> getPendingItems();

}
