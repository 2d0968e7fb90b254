/*
 * Pairs an upload URL with string parameters gathered by the nested Builder. The Report keeps the
 * builder's own map rather than a copy, so calling the same Builder after build() also changes
 * reports it already built.
 */
package com.galtenor.yungame.weiduan.report;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Report {
    private final String url;
    private final Map<String, String> data;

    public Report(Builder build) {
        this.url = build.url;
        this.data = build.params;
    }

    /**
     * Both null and empty inputs throw NullPointerException, so an empty string is rejected the
     * same way as null.
     */
    public static void checkKeyValue(String key, String value) {
        Objects.requireNonNull(key, "key == null");
        if (key.isEmpty()) {
            throw new NullPointerException("key is empty");
        }

        Objects.requireNonNull(value, "value == null");
        if (value.isEmpty()) {
            throw new NullPointerException("value is empty");
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "Report{" +
                ", url='" + url + '\'' +
                ", data=" + data +
                '}';
    }

    public final static class Builder {
        private String url;
        private Map<String, String> params;

        public Builder(String url) {
            this.url = url;
            params = new HashMap<>();
        }

        public Builder withCode(int code) {
            // String.valueOf on an int is never empty, so any code passes this check, including 0
            // and negatives.
            checkKeyValue("code", String.valueOf(code));
            params.put("code", String.valueOf(code));
            return this;
        }

        public Builder withMessage(String msg) {
            checkKeyValue("message", msg);
            params.put("message", msg);
            return this;
        }

        public Builder withParam(String k, String v) {
            checkKeyValue(k, v);
            params.put(k, v);
            return this;
        }

        public Builder withParams(Map<String, String> params) {
            // These entries do not go through checkKeyValue, and any key already present is
            // replaced.
            this.params.putAll(params);
            return this;
        }

        public Report build() {
            return new Report(this);
        }
    }
}
