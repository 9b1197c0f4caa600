// Stand-in for Confluence: the base of the API's service exceptions.
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }
}
