// Stand-in for Confluence: something asked for doesn't exist.
package com.atlassian.confluence.api.service.exceptions;

public class NotFoundException extends ServiceException {
    public NotFoundException(String message) {
        super(message);
    }
}
