package ch.dunes.ad.object.interfaces;

/**
 * Directory element of no type known to the plug-in.
 */
public interface IADUnknown extends IADBase {
}
