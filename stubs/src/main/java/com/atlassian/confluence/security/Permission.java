// Stand-in for Confluence: the permissions asked for.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, ADMINISTER
}
