/*
 * Reads an int from a JVM system property, falls back to a default, and logs which value was
 * chosen.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemPropertyUtil {

    private static final Logger logger = LoggerFactory.getLogger(SystemPropertyUtil.class);

    public static int getIntProperty(String propertyKey, int defaultValue, @Nullable Logger contextLogger) {
        // Logs under the caller's logger when one is given, so messages show up in the caller's
        // log category.
        Logger loggerUsed = contextLogger == null ? logger : contextLogger;

        int intValue;
        String value = System.getProperty(propertyKey);
        // A missing, empty or whitespace-only property counts as not defined.
        if (StringUtils.isBlank(value)) {
            intValue = defaultValue;
            loggerUsed.info("System property {} is not defined, using default value {}", propertyKey, intValue);
        } else {
            try {
                intValue = Integer.parseInt(value);
                loggerUsed.info("System property {} is defined, using value {}", propertyKey, intValue);
            } catch (NumberFormatException e) {
                intValue = defaultValue;
                loggerUsed.error(
                        "System property {} is defined, value {} cannot be parsed as an int, falling back to default value {}",
                        propertyKey, value, intValue);
            }
        }
        return intValue;
    }
}
