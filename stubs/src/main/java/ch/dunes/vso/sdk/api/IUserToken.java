// Stand-in for the server SDK's user token type: the user name and password of a server user.
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

public interface IUserToken extends Serializable {
	String getUsername();

	char[] getPassword();
}
