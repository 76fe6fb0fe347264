/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.endpoints;

import java.io.IOException;
import java.util.Collection;

public interface IEndpointConfigurationService {
	IEndpointConfiguration newEndpointConfiguration();

	IEndpointConfiguration newEndpointConfiguration(String id);

	/** @return the configuration, or null when none has that id */
	IEndpointConfiguration getEndpointConfiguration(String id);

	void saveEndpointConfiguration(IEndpointConfiguration configuration);

	void deleteEndpointConfiguration(String id);

	Collection<IEndpointConfiguration> getEndpointConfigurations();

	String getVersion() throws IOException;
}
