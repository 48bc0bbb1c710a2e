/*
 * Renders a named FreeMarker template with a caller-supplied model into a JCL string, and turns
 * every lookup or rendering failure into a MainframeException. The constructor builds one
 * Configuration, and each render call reuses it.
 */
package com.ixterio.mainframe.unload;

import com.ixterio.mainframe.MainframeException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateNotFoundException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JclTemplateEngine} backed by FreeMarker, loading templates (such as
 * {@code dsntiaul.ftl}) from the root of the classpath, where they ship in the jar.
 */
public class FreemarkerJclTemplateEngine implements JclTemplateEngine {

    private static final Logger log = LoggerFactory.getLogger(FreemarkerJclTemplateEngine.class);

    private final Configuration configuration;

    public FreemarkerJclTemplateEngine() {
        // Fixes FreeMarker's behaviour at the 2.3.34 defaults, so template output does not shift
        // when the library is upgraded.
        configuration = new Configuration(Configuration.VERSION_2_3_34);
        configuration.setClassForTemplateLoading(FreemarkerJclTemplateEngine.class, "/");
        configuration.setDefaultEncoding("UTF-8");
        // JCL numbers must not be grouped: 1000, not 1,000
        configuration.setNumberFormat("computer");
        // Rethrowing makes an undefined model value fail the render instead of producing partial
        // JCL. Logging is off because render reports the failure through its exception.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        configuration.setLogTemplateExceptions(false);
    }

    @Override
    public String render(String templateName, Map<String, Object> model) {
        log.debug("Rendering JCL template {}", templateName);
        try {
            // The Configuration caches parsed templates, so repeated renders of the same name
            // parse the template only once.
            Template template = configuration.getTemplate(templateName);
            StringWriter out = new StringWriter();
            template.process(model, out);
            return out.toString();
        } catch (TemplateNotFoundException e) {
            throw new MainframeException("JCL template not found on the classpath: " + templateName, e);
        } catch (IOException | TemplateException e) {
            throw new MainframeException("Failed to render JCL template " + templateName + ": " + e.getMessage(), e);
        }
    }
}
