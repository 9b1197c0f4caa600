package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A space's configuration: enabled, and the guidance profile id per language key ("default" for
 * content without a language).
 */
@XmlRootElement(name = "JaxbSpaceConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbSpaceConfig {

    @XmlElement
    public boolean enabled;
    @XmlElement
    public Map<String, String> guidanceProfileIds;

    public JaxbSpaceConfig() {
    }

    public JaxbSpaceConfig(boolean enabled, Map<String, String> guidanceProfileIds) {
        this.enabled = enabled;
        this.guidanceProfileIds = guidanceProfileIds;
    }
}
