package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

interface EventSink {
    void applyExperiments(Set<ExperimentType> experiments);

    void clear();

    void flush();

    void start();

    void stop();

    boolean isReady();

    void sendMessage(String name);

    void submitBatch(AbstractBuilder<?, ?> builder, Encoder backoffConsumer);

    void uploadJson(List<JSONObject> batch, HttpURLConnection connection);
}
