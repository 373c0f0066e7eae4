// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

public class TextFieldDescriptor {
    private final String name;
    private final String description;
    private String defaultValue;
    private final List<RequiredFieldValidator> validators = new ArrayList<RequiredFieldValidator>();

    public TextFieldDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * This stub accepts only RequiredFieldValidator, where the host SDK's descriptor takes any
     * field validator.
     */
    public void addValidator(RequiredFieldValidator validator) {
        validators.add(validator);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public List<RequiredFieldValidator> getValidators() {
        return validators;
    }
}
