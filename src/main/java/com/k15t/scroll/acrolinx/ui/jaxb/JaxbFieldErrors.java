/*
 * Serializes form validation errors as a list of general errors and a list of per-field errors.
 * Each error holds an i18n key, its parameters as strings, and the message resolved on the server
 * when the error is built. The tests read fieldErrors entries by field, with error.message or
 * error.key.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Errors of a submitted form: general ones, and those of single fields.
 */
@XmlRootElement(name = "JaxbFieldErrors")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbFieldErrors {

    @XmlElement
    public List<JaxbI18nError> errors;
    @XmlElement
    public List<JaxbFieldError> fieldErrors;

    public JaxbFieldErrors() {
    }

    public JaxbFieldErrors(List<JaxbI18nError> errors, List<JaxbFieldError> fieldErrors) {
        this.errors = errors;
        this.fieldErrors = fieldErrors;
    }

    /**
     * Pairs a field name with its error; the tests see field values such as groups, serverUrl and
     * ssoPassword.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class JaxbFieldError {

        @XmlElement
        public String field;
        @XmlElement
        public JaxbI18nError error;

        public JaxbFieldError() {
        }

        public JaxbFieldError(String field, JaxbI18nError error) {
            this.field = field;
            this.error = error;
        }
    }

    /**
     * An i18n key with its parameters, and the message they resolve to.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class JaxbI18nError {

        @XmlElement
        public String key;
        @XmlElement
        public List<String> params;
        @XmlElement
        public String message;

        public JaxbI18nError() {
        }

        /**
         * The message is resolved once, here, through getTextStatic with the original parameter
         * objects, while params keeps their String.valueOf forms. For example, parameters 3 and
         * null are stored as "3" and "null".
         */
        public JaxbI18nError(String key, Object... params) {
            this.key = key;
            this.params = Arrays.stream(params).map(String::valueOf).collect(Collectors.toList());
            this.message = ConfluenceActionSupport.getTextStatic(key, params);
        }
    }
}
