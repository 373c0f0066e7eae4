// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {
    private final IdpAuthenticationAdapterV2 adapter;
    private final String type;
    private final Set<String> attributeContract;
    private final boolean supportsExtendedContract;
    private final AdapterConfigurationGuiDescriptor guiDescriptor;
    private final boolean supportsPolicy;

    public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String type, Set<String> attributeContract,
                                     boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor,
                                     boolean supportsPolicy) {
        this.adapter = adapter;
        this.type = type;
        this.attributeContract = attributeContract;
        this.supportsExtendedContract = supportsExtendedContract;
        this.guiDescriptor = guiDescriptor;
        this.supportsPolicy = supportsPolicy;
    }

    /**
     * Only the GUI descriptor can be read back in this stub; the host SDK's descriptor also gives
     * back the attribute contract.
     */
    public AdapterConfigurationGuiDescriptor getGuiDescriptor() {
        return guiDescriptor;
    }
}
