/*
 * A REST endpoint listing the guidance profiles offered by the Acrolinx server, wrapped as
 * JaxbGuidanceProfile objects. Only users in the configured Acrolinx user groups may call it;
 * everyone else gets 403 Forbidden.
 */
package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGuidanceProfile;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/profiles")
public class GuidanceProfilesResource {

    @Autowired
    private RestExecutionHelper restExecutionHelper;
    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;

    @Autowired
    private AcrolinxClientFactory acrolinxClientFactory;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAvailableGuidanceProfiles() {
        return restExecutionHelper.executeInTransaction(() -> {
            if (!acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
                throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).build());
            }
            // A fresh client is created per request, so the list is fetched live from the server
            // each time.
            final AcrolinxClient client = acrolinxClientFactory.createClient();
            final List<JaxbGuidanceProfile> profiles = client.getAvailableGuidanceProfiles().stream().map(JaxbGuidanceProfile::new).collect(Collectors.toList());
            // An expiry of epoch zero marks the response as already expired, so clients do not
            // reuse a stale profile list.
            return Response.ok(profiles).expires(new Date(0)).build();
        });
    }
}
