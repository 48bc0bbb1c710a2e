package com.ixterio.mainframe.unload;

import java.util.Map;

/**
 * Renders a named JCL template with a data model into a string.
 */
public interface JclTemplateEngine {

    /**
     * @param templateName name of the template (e.g. {@code "dsntiaul.ftl"})
     * @param model the data model passed to the template
     * @return the rendered text
     */
    String render(String templateName, Map<String, Object> model);
}
