// Stand-in for SAL: imported by the plugin, never called, so it is empty.
package com.atlassian.sal.api.message;

public class LocaleResolver {
}
