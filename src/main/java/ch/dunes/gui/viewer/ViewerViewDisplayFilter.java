/*
 * Decides per object whether a tree view shows it; every filter must accept.
 */
package ch.dunes.gui.viewer;

/**
 * Hides objects of a view: an object that a filter does not display is left out with its children.
 */
public interface ViewerViewDisplayFilter {

	boolean isDisplayed(Object object);
}
