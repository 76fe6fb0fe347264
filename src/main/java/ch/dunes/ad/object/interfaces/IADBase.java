/*
 * Declares the operations an Active Directory object offers on top of IBase. It exposes the
 * directory context and attribute reads, naming values such as distinguished, canonical and
 * category names, and creation and change times. It also covers applying modification items,
 * renaming or destroying itself or a child (optionally recursively), and reaching its parent item.
 */
package ch.dunes.ad.object.interfaces;

import ch.dunes.ad.ADException;
import ch.dunes.common.object.interfaces.IBase;

import java.util.Calendar;
import java.util.List;

import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Basic Active Directory Object Interface
 */
public interface IADBase extends IBase {

    public DirContext getContext();

    public String getAttribute(String attribName) throws ADException;

    public List<IADAttribute> getAllAttributes();


    public String getDistinguishedName() throws ADException;

    public String getObjectCategory() throws ADException;

    public String getObjectCategoryName() throws ADException;

    public String getSubSchemaSubEntry() throws ADException;

    public String getCanonicalName() throws ADException;

    public void applyModification(IADBase changedBase, ModificationItem[] modifications) throws ADException;

    public void rename(String newName) throws ADException;

    public void renameChild(IADBase base, String newName) throws ADException;

    public void destroy(boolean recursive) throws ADException;

    public void destroyChild(IADBase base, boolean recursive) throws ADException;

    public IADBase getParentItem();

    public Calendar getWhenChanged() throws ADException;

    public Calendar getWhenCreated() throws ADException;

    public boolean isDnCorrect();


}
