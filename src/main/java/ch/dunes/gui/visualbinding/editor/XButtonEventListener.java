/*
 * Callback with no arguments, so a listener learns only that a press happened.
 */
package ch.dunes.gui.visualbinding.editor;

import java.util.EventListener;

/**
 * Told when an {@link XBox} is pressed.
 */
public interface XButtonEventListener extends EventListener {

	void buttonPressed();
}
