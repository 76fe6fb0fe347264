package ch.dunes.vso.app.finder;

/**
 * The finder's result list. The views load their images next to this class.
 */
public class FinderListPanel {
}
