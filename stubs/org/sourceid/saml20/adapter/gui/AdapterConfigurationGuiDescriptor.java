// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class AdapterConfigurationGuiDescriptor {
    private final String description;
    private final List<TextFieldDescriptor> fields = new ArrayList<TextFieldDescriptor>();

    public AdapterConfigurationGuiDescriptor(String description) {
        this.description = description;
    }

    public void addField(TextFieldDescriptor field) {
        fields.add(field);
    }

    public List<TextFieldDescriptor> getFields() {
        return fields;
    }
}
