// Stand-in for Confluence: turns service exceptions into REST responses.
package com.atlassian.confluence.rest.api.exception;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.api.service.exceptions.ServiceException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public abstract class ServiceExceptionMapper implements ExceptionMapper<ServiceException> {

    @Override
    public Response toResponse(ServiceException e) {
        // Only NotFoundException maps to 404; others give 500, unlike Confluence's fuller mapping.
        Response.Status status = e instanceof NotFoundException ? Response.Status.NOT_FOUND : Response.Status.INTERNAL_SERVER_ERROR;
        return Response.status(status).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
    }

    protected abstract void _annotateThisClassWithProvider();
}
