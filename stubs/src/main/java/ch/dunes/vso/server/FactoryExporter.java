// Stand-in for the orchestration server: exports its factory over Spring's HTTP invoker. Each
// call's HTTP basic credentials are checked against the data file's users first; a refused call
// answers a LoginException "[code]text" as the real server does.
package ch.dunes.vso.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.login.LoginException;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

import com.sun.net.httpserver.HttpExchange;

import ch.dunes.model.IVSOFactory;

@SuppressWarnings("deprecation")
class FactoryExporter extends SimpleHttpInvokerServiceExporter {
	private final ServerVSOFactory factory;

	FactoryExporter(ServerVSOFactory factory) {
		this.factory = factory;
		setService(factory);
		setServiceInterface(IVSOFactory.class);
		afterPropertiesSet();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String user = null;
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			if (colon > 0 && factory.checkPassword(credentials.substring(0, colon), credentials.substring(colon + 1))) {
				user = credentials.substring(0, colon);
			}
		}
		ServerVSOFactory.CURRENT_USER.set(user);
		try {
			super.handle(exchange);
		} finally {
			ServerVSOFactory.CURRENT_USER.remove();
		}
	}

	@Override
	protected RemoteInvocationResult invokeAndCreateResult(RemoteInvocation invocation, Object target) {
		// Spring's SimpleHttpInvokerServiceExporter would invoke every call it receives; here a
		// call whose Basic credentials handle refused gets the LoginException as its result and
		// never reaches the factory.
		if (ServerVSOFactory.CURRENT_USER.get() == null) {
			return new RemoteInvocationResult(new InvocationTargetException(new LoginException("[401]Invalid user name or password.")));
		}
		return super.invokeAndCreateResult(invocation, target);
	}
}
