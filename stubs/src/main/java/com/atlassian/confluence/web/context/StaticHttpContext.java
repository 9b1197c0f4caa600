// Stand-in for Confluence: the HTTP request served on this thread (null in task threads).
package com.atlassian.confluence.web.context;

import javax.servlet.http.HttpServletRequest;

public class StaticHttpContext {
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    public HttpServletRequest getRequest() {
        return request.get();
    }

    public static void setRequest(HttpServletRequest httpServletRequest) {
        request.set(httpServletRequest);
    }
}
