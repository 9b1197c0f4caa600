// Stand-in for Confluence: timeouts (ms) for outgoing HTTP calls.
package com.atlassian.confluence.util.http;

public class ConfluenceHttpParameters {
    public int getConnectionTimeout() {
        return 10000;
    }

    public int getSocketTimeout() {
        return 20000;
    }
}
