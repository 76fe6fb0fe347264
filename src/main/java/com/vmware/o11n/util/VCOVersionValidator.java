/*
 * Checks a remote server's reported version against the version and build number fixed at
 * construction. validate settles the port, then has getInfo read the server's about info over REST
 * and parse it with ServerInfo. A version difference throws, a build-number difference only yields
 * a localized warning text, and a full match yields an empty string. Because the expected values
 * live on the instance, one validator can check several hosts.
 */
package com.vmware.o11n.util;

import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;

import com.vmware.o11n.sdk.rest.client.DefaultVcoSessionFactory;
import com.vmware.o11n.sdk.rest.client.VcoSession;
import com.vmware.o11n.sdk.rest.client.VcoSessionFactory;
import com.vmware.o11n.sdk.rest.client.authentication.UsernamePasswordAuthentication;
import com.vmware.o11n.sdk.rest.client.services.ServiceDescriptorService;
import com.vmware.o11n.sdk.rest.client.stubs.AboutInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.ResourceAccessException;

public class VCOVersionValidator {
    private static final Logger log = LoggerFactory.getLogger(VCOVersionValidator.class);
    private static Localizator _localizator = new Localizator(VCOVersionValidator.class.getClassLoader(),
            "ch/dunes/vso/app/resources/VSO");
    private static final String API_URL = "https://%s:%d/vco/api";
    
    private String version;
    private String buildNumber;

    public VCOVersionValidator(String version, String buildNumber) {
        this.version = version;
        this.buildNumber = buildNumber;
    }
    
    public String validate(String host, int port) throws DunesServerException, URISyntaxException {
        // A port of zero or below falls back to the default HTTPS port, so validate(host, 0)
        // connects on NetworkPort.getServerHttpsPort().
        port = port > 0 ? port : NetworkPort.getServerHttpsPort();

        if (host == null) {
            throw new IllegalStateException("Invalid host");
        }

        ServerInfo info;
        // The ResourceAccessException catch must stay before the general one, so network access
        // failures surface as IllegalStateException; any other failure, including a null about
        // info from getInfo, is logged and wrapped in DunesServerException with the host.
        try {
            info = getInfo(host, port);
        } catch (ResourceAccessException e) {
            throw new IllegalStateException("Version coult not be retrieved", e);
        } catch (Exception e) {
            log.warn(String.format("Could not connect over REST to server %s on port %d", host, port), e);
            throw new DunesServerException(host, e);
        }

        // A server string that did not match the pattern leaves a null version, which always
        // counts as a mismatch and throws.
        if (info.getVersion() == null || (!info.getVersion().equals(this.version))) {
            log.warn(String.format("Server client version missmatch! Server version %s Client version %s",
                    info.getVersion() == null ? "null" : info.getVersion(), this.version));

            throw new DunesServerException(_localizator.getResourceString("SERVER_VERSION_MISMATCH",
                    new Object[]{this.version, info.getVersion()}));
        }

        // A build mismatch, including a null expected build number, does not throw; the caller
        // receives the localized BUILD_NUMBER_MISMATCH text instead.
        if (this.buildNumber == null || (!this.buildNumber.equals(info.getBuildNumber()))) {
            log.warn(String.format("Build number missmatch! Server build number %s Client build number %s",
                    info.getBuildNumber() == null ? "null" : info.getBuildNumber(), this.buildNumber));
            return _localizator.getResourceString("BUILD_NUMBER_MISMATCH");
        }

        // The empty string signals that both version and build number match.
        return "";
    }

    /**
     * Formats API_URL with host and port, opens a session and reads the about info; a null about
     * info throws IllegalStateException, which validate rewraps.
     */
    private ServerInfo getInfo(String host, int port) throws URISyntaxException {
        URI url = new URI(String.format(API_URL, host, port));
        VcoSessionFactory sessionFactory = new DefaultVcoSessionFactory(url) {
            @Override
            protected HostnameVerifier newHostnameVerifier() {
                return newUnsecureHostnameVerifier();
            }

            @Override
            protected SSLContext newSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
                return newUnsecureSSLContext();
            }
        };
        UsernamePasswordAuthentication auth = new UsernamePasswordAuthentication("", "");
        VcoSession session = sessionFactory.newSession(auth);
        ServiceDescriptorService serviceDescriptorService = new ServiceDescriptorService(session);

        AboutInfo aboutInfo = serviceDescriptorService.getAboutInfo();
        if (aboutInfo != null) {
            // Only the about info's version string is used, and ServerInfo splits both compared
            // fields out of it.
            return new ServerInfo(aboutInfo.getVersion());
        }

        throw new IllegalStateException("Version could not be retrieved");
    }

}
