package com.calvatro.mq.common.consumer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * AllMatch takes every message; InSet takes the messages whose type is one of the params.
 */
public class MessageFilter {
    public enum FilterType {
        AllMatch, InSet
    }

    private FilterType type;
    private Set<String> param;

    public MessageFilter(FilterType type, String... param) {
        this.type = type;
        this.param = new HashSet<String>(Arrays.asList(param));
    }

    public FilterType getType() {
        return type;
    }

    public Set<String> getParam() {
        return param;
    }
}
