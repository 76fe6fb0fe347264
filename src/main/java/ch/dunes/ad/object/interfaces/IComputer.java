/*
 * Contract for a computer directory entry whose host name read may fail with ADException.
 */
package ch.dunes.ad.object.interfaces;

import ch.dunes.ad.ADException;

public interface IComputer extends IADBase {

    public String getHostname() throws ADException;
}
