// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter.gui.validation.impl;

public class RequiredFieldValidator {
    /**
     * Refuses an empty value, naming the field.
     */
    public void validate(String fieldName, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("The field '" + fieldName + "' is required.");
        }
    }
}
