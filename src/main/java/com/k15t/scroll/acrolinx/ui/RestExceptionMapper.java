/*
 * Registers Confluence's ServiceExceptionMapper as a JAX-RS provider for this plugin's REST
 * resources.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.rest.api.exception.ServiceExceptionMapper;

import javax.ws.rs.ext.Provider;

@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {

    @Override
    protected void _annotateThisClassWithProvider() {
        //Intentionally left blank
    }
}
