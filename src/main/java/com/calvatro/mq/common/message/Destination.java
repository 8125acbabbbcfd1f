package com.calvatro.mq.common.message;

public class Destination {
    private String namespace;
    private String name;

    public Destination(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The topic name: namespace "ns" with name "orders" gives "ns.orders".
     */
    public String getAssembleName() {
        return namespace + "." + name;
    }
}
