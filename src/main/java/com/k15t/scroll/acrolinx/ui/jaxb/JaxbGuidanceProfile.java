/*
 * Sends a guidance profile's id and display name to the client, or takes an id from a request body
 * such as {"id":"de-tech"}.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.services.client.GuidanceProfile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbGuidanceProfile")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbGuidanceProfile {

    @XmlElement
    public String id;
    @XmlElement
    public String displayName;

    public JaxbGuidanceProfile() {
    }

    /**
     * Leaves displayName null, for bodies that name a profile only by id.
     */
    public JaxbGuidanceProfile(String id) {
        this.id = id;
    }

    public JaxbGuidanceProfile(GuidanceProfile guidanceProfile) {
        this.id = guidanceProfile.getId();
        this.displayName = guidanceProfile.getDisplayName();
    }
}
