// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter.conf;

import java.util.HashMap;
import java.util.Map;

public class Configuration {
    private final Map<String, String> fields = new HashMap<String, String>();

    public String getFieldValue(String name) {
        return fields.get(name);
    }

    public void setFieldValue(String name, String value) {
        fields.put(name, value);
    }
}
