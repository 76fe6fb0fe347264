/*
 * Lets callers read a directory attribute through its string value.
 */
package ch.dunes.ad.object.interfaces;

import ch.dunes.common.object.interfaces.IBase;

/**
 * One attribute of a directory element, with its first value.
 */
public interface IADAttribute extends IBase {

    public String getStringValue();
}
