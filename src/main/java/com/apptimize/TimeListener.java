package com.apptimize;

import java.util.Map;

interface TimeListener {
    void onTimeSet(long testId);

    void onEvent(String name, ExperimentType type, Map<String, Object> params);
}
