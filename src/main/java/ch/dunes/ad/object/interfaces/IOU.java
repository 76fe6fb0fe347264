package ch.dunes.ad.object.interfaces;

/**
 * Organizational unit.
 */
public interface IOU extends IContainer {
}
