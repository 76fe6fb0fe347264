/*
 * Lets the user pick deleted script modules from their version histories and restores them on the
 * server behind a progress dialog. restoreScriptModule labels each history through a callback that
 * parses the XML stored under the deleted-version marker, shows the selection dialog, and stops if
 * nothing was chosen. The chosen histories are restored one by one inside a WaitingProcess. Each
 * restored module's category is reported to the server root object and invalidated, and the
 * viewer's action view is invalidated afterwards. Any exception along the way goes to the viewer
 * pane's error handler.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.RestoreVersionHistoryListPanel;

import java.awt.Frame;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for restoring previously deleted {@link ScriptModule}s.
 */
public class Action_RestoreScriptModule
{
  private static final Logger LOGGER = LoggerFactory.getLogger(Action_RestoreScriptModule.class);

  /**
   * Version label under which a history keeps the content of a deleted module; resolveNameFor
   * reads only this version.
   */
  private final static String DELETED_VERSION = "-1.0.0";


  private static Localizator _localizator = new Localizator(Action_RestoreScriptModule.class.getClassLoader(),
      "ch/dunes/vso/app/controller/RestoreScriptModule");


  public static void restoreScriptModule(ViewerPane viewerPane, IVSOFactoryClient factory)
  {
    Frame f = UIUtils.getParentFrame(viewerPane);
    try
    {
      RestoreVersionHistoryListPanel restoreList = new RestoreVersionHistoryListPanel(factory, "ScriptModule",
          new RestoreVersionHistoryListPanel.RestoreListCallback() {

            // Loaded once per callback and returned for every history, so all entries share one
            // icon.
            private final ImageIcon actionIcon = UIUtils.getIconImage(Controller_WorkflowCategory.class,
                "/ch/dunes/gui/graphics/icons/action_vco5.1_small.png");


            @Override
            public String resolveNameFor(VersionHistory history)
            {
              try
              {
                // A history without the deleted-version entry, or with no content for it, yields
                // null instead of a name.
                VersionHistoryItem deletedVersion = history.findVersion(DELETED_VERSION);
                if (deletedVersion == null)
                {
                  return null;
                }

                String content = history.getItemContent(deletedVersion);
                if (content == null)
                {
                  return null;
                }

                XmlScriptModuleReader reader = new XmlScriptModuleReader();
                ScriptModule module = (ScriptModule) reader.readFromXml(content);

                // The category name is read from the reader after readFromXml has parsed the
                // content; category "a.b" and module "m" give "a.b.m".
                return String.format("%s.%s", reader.getScriptModuleCategoryName(), module.getName());
              }
              catch (Exception e)
              {
                // Any lookup or parse failure is logged and turned into a null name rather than
                // propagating out of the callback.
                LOGGER.warn("Failed to resolve name for " + history + ", reason: " + e.getMessage(), e);
                return null;
              }
            }

            @Override
            public Icon resolveIconFor(VersionHistory history)
            {
              return actionIcon;
            }
          });

      Collection<VersionHistory> restoreHistories = restoreList.showDialog(UIUtils.getFocusedWindow());
      // Null or empty means nothing was chosen; returning here also keeps the size nonzero for the
      // progress division below.
      if ((restoreHistories == null) || (restoreHistories.size() == 0))
      {
        return;
      }

      WaitingDialog.executeProcess(f, new WaitingProcess() {

        @Override
        public Object execute(WaitingToken token) throws Exception
        {
          ServerDunesObject root = factory.getServerObject();

          token.setProgress(0, _localizator.getResourceString("RESTORE_ACTION_PROGRESS_DESCRIPTION"));

          double progress = 0.0;
          // Each module advances progress by an equal share: with 4 histories the delta is 0.25
          // and progress reports 0.25, 0.5, 0.75, then 1.0.
          double perModuleProgressDelta = 1.0 / restoreHistories.size();

          ScriptModule module = null;
          for (VersionHistory versionHistory : restoreHistories)
          {
            module = factory.restoreScriptModuleFromVersionHistory(versionHistory.getDunesObjectId());

            token.setProgress(progress += perModuleProgressDelta,
                _localizator.getResourceString("RESTORE_ACTION_PROGRESS_DESCRIPTION"));

            // The restored module's category is reported as inserted under the root and then
            // invalidated.
            root.objectInserted(module.getScriptModuleCategory());
            module.getScriptModuleCategory().invalidate();
          }

          return null;
        }
      }, _localizator.getResourceString("RESTORE_ACTION_PROGRESS_TITLE"),
          _localizator.getResourceString("RESTORE_ACTION_PROGRESS_TITLE"));

      viewerPane.invalidateViewer("action");
    }
    catch (Exception e)
    {
      viewerPane.errorHandler(e);
    }
  }
}
