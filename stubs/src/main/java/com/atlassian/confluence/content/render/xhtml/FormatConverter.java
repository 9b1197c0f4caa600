// Stand-in for Confluence: the renderer. It is not rebuilt: the stored body is the editor format.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class FormatConverter {
    public String convertToEditorFormat(String storageFormat, PageContext context) {
        return storageFormat;
    }
}
