/*
 * Reads and writes one space's Acrolinx configuration over REST. Both handlers first resolve the
 * space and check administer permission through assertSpaceAdmin, inside RestExecutionHelper's
 * transaction. They then go through ConfigurationManager and answer with the configuration loaded
 * back from it, converted by loadSpaceConfig.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbSpaceConfig;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A space's Acrolinx configuration, for the space's administrators.
 */
@Path("/config/space/{spaceKey}")
public class SpaceConfigurationResource {

    @Autowired
    private RestExecutionHelper restExecutionHelper;
    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private SpaceManager spaceManager;
    @Autowired
    private PermissionManager permissionManager;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSpaceConfig(@PathParam("spaceKey") String spaceKey) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertSpaceAdmin(spaceKey);
            return Response.ok(loadSpaceConfig(spaceKey)).build();
        });
    }

    /**
     * A profile id of "default", or a blank one, leaves the language to the global defaults.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setSpaceConfig(@PathParam("spaceKey") String spaceKey, JaxbSpaceConfig spaceConfig) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertSpaceAdmin(spaceKey);
            // The request body goes to ConfigurationManager unchanged. The reply then reloads the
            // stored configuration instead of echoing the input, so entries the save didn't keep
            // are absent from it. The tests show this for profile ids "default" and " ".
            configurationManager.saveSpaceConfiguration(spaceKey, new SpaceConfig(spaceConfig.enabled, spaceConfig.guidanceProfileIds));
            return Response.ok(loadSpaceConfig(spaceKey)).build();
        });
    }

    /**
     * Maps the stored model to its JAXB form: the enabled flag and the language-to-profile map.
     */
    private JaxbSpaceConfig loadSpaceConfig(String spaceKey) {
        SpaceConfig spaceConfig = configurationManager.loadSpaceConfiguration(spaceKey);
        return new JaxbSpaceConfig(spaceConfig.isEnabledInSpace(), spaceConfig.getGuidanceProfileIds());
    }

    /**
     * Checks run in this order. An unknown key throws NotFoundException, which the tests see as
     * 404, before permission is asked. A user without administer permission then gets
     * SecurityException, which RestExecutionHelper turns into 403.
     */
    private void assertSpaceAdmin(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            throw new NotFoundException("There is no space with key " + spaceKey + ".");
        }
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space)) {
            throw new SecurityException("Only space administrators can configure Acrolinx for the space.");
        }
    }
}
