package ch.dunes.ad.object.interfaces;

/**
 * Container entry ("container" object class).
 */
public interface IGroup extends IContainer {
}
