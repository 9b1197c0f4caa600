package com.k15t.scroll.acrolinx.services.license;

/**
 * The plugin has no valid licence. The text can be shown to users.
 */
public class LicenseException extends Exception {

    public LicenseException(String text) {
        super(text);
    }

    public String getText() {
        return getMessage();
    }
}
