/*
 * Declares one private field per host service, each marked @ComponentImport, so the Spring Scanner
 * makes that Confluence, SAL, template or licensing service available in the plugin's Spring
 * context. The field values are never read in this class; the annotations alone matter, so
 * components such as DefaultConfigurationManager and AcrolinxAccessTokenCacheManager can receive
 * BandanaManager or CacheFactory through @Autowired.
 */
package com.k15t.scroll.acrolinx.services;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheFactory;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * Imports Spring beans defined in Confluence using the Spring Scanner.
 */
public class ComponentImporter {
    /**
     * DefaultConfigurationManager autowires this type to read and write the global and per-space
     * plugin settings, so removing this import leaves that required injection without a bean.
     */
    @ComponentImport
    private BandanaManager bandanaManager;

    @ComponentImport
    private BootstrapManager bootstrapManager;

    /**
     * Both cache-owning components autowire this type: AcrolinxAccessTokenCacheManager builds the
     * token cache from it and DefaultConfigurationManager builds the integration config cache.
     */
    @ComponentImport
    private CacheFactory cacheFactory;

    @ComponentImport
    private ConfluenceIndexer confluenceIndexer;

    @ComponentImport
    private ContentPropertyManager contentPropertyManager;

    @ComponentImport
    private EventPublisher eventPublisher;

    @ComponentImport
    private FormatConverter formatConverter;

    @ComponentImport
    private PageManager pageManager;

    @ComponentImport
    private PermissionManager permissionManager;

    @ComponentImport
    private PluginAccessor pluginAccessor;

    @ComponentImport
    private SettingsManager settingsManager;

    @ComponentImport
    private SpaceManager spaceManager;

    @ComponentImport
    private UserAccessor userAccessor;

    @ComponentImport
    private SynchronizationManager synchronizationManager;

    @ComponentImport
    private SearchManager searchManager;

    @ComponentImport
    private ApplicationProperties applicationProperties;

    @ComponentImport
    private I18nResolver i18nResolver;

    @ComponentImport
    private LocaleResolver localeResolver;

    @ComponentImport
    private LoginUriProvider loginUriProvider;

    @ComponentImport
    private TransactionTemplate transactionTemplate;

    @ComponentImport
    private TemplateRenderer templateRenderer;

    @ComponentImport
    private UserManager userManager;

    /**
     * Comes from the Universal Plugin Manager API rather than Confluence core, and is imported the
     * same way.
     */
    @ComponentImport
    private PluginLicenseManager pluginLicenseManager;
}
