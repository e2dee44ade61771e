/*
 * Parses a JDBC URL into a host list, a database name and query parameters, and rebuilds URLs from
 * them. Two layouts are read: prefix//h1,h2/db?k=v and prefix//db@h1,h2?k=v. Query parameters are
 * merged into a Properties object together with the caller's properties, which win on clashing
 * keys. getUrl writes back only the parsed parameters, for all hosts or for a single one, as
 * Driver does for each connection attempt.
 */
package com.bridarix.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Wrapper for connection url.
 */
public class ConnectionUrl {
    private String prefix;
    private Collection<Host> hosts;
    private String database;
    private Map<String, String> parameters;
    private Properties properties;

    public ConnectionUrl(String prefix, String url, Properties properties) {
        this.prefix = prefix;
        this.parameters = new LinkedHashMap<>();
        this.properties = new Properties();
        this.hosts = new ArrayList<>();

        String broker = null;
        int idxProtocol = url.indexOf("://") + 3;
        if (idxProtocol > 2) {
            int idxSlash = url.indexOf('/', idxProtocol);
            int idxQuery = url.indexOf('?', idxProtocol);
            // The slash form is checked first, so any '/' after the protocol and before the query
            // selects it even if an '@' is present.
            if (idxSlash > 0 && (idxQuery < 0 || idxSlash < idxQuery)) {
                broker = url.substring(idxProtocol, idxSlash);
                database = url.substring(idxSlash + 1, idxQuery > 0 ? idxQuery : url.length());
            } else {
                int idxAt = url.indexOf('@', idxProtocol);
                if (idxAt > 0) {
                    database = url.substring(idxProtocol, idxAt);
                    broker = url.substring(idxAt + 1, (idxQuery > 0) ? idxQuery : url.length());
                }
            }
            if (idxQuery > 0) {
                String queryString = url.substring(idxQuery + 1);
                String[] nameValuePairs = queryString.split("&");
                for (String nameValuePair : nameValuePairs) {
                    // A pair is kept only if it splits into exactly two parts: "a=b=c" and "a="
                    // are dropped, and a repeated name keeps its last value.
                    String[] nameValue = nameValuePair.split("=");
                    if (nameValue.length == 2) {
                        parameters.put(nameValue[0], nameValue[1]);
                    }
                }
            }
        }

        if (broker != null) {
            for(String h : broker.split(",")) {
                hosts.add(new Host(h));
            }
        }

        // Parameters go in first, so the caller's properties overwrite URL values for the same
        // key.
        this.properties.putAll(parameters);
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    public String getUrl() {
        return getUrl(hosts);
    }

    public String getUrl(Host host) {
        return getUrl(Collections.singleton(host));
    }

    public String getUrl(Collection<Host> hosts) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix).append("//");
        boolean addParameterSeps = false;
        boolean addBrokerSeps = false;
        for (Host host : hosts) {
            if(addBrokerSeps) builder.append(',');
            builder.append(host);
            addBrokerSeps = true;
        }
        // The slash is written even when database is null, so a rebuilt URL always uses the slash
        // layout, never the '@' one.
        builder.append('/');
        if (database != null) {
            builder.append(database);
        }
        if (!parameters.isEmpty()) {
            builder.append('?');
            for (Map.Entry<String, String> nameValue : parameters.entrySet()) {
                if (addParameterSeps) builder.append('&');
                builder.append(nameValue.getKey());
                builder.append('=');
                builder.append(nameValue.getValue());
                addParameterSeps = true;
            }
        }
        return builder.toString();
    }

    public Collection<Host> getHosts() {
        return hosts;
    }

    public String getDatabase() {
        return database;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
