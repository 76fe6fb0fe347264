/*
 * Contract for bind credentials whose user name can be changed and whose password can only be
 * read.
 */
package ch.dunes.common.object.interfaces;

/**
 * User name and password used to bind to the directory.
 */
public interface ICredentials {

	public String getUsername();

	public void setUsername(String username);

	public String getPassword();
}
