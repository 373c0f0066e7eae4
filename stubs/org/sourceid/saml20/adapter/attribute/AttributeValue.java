// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter.attribute;

public class AttributeValue {
    private final String value;

    public AttributeValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
