/*
 * Wraps one named value read from a directory item as a read-only child node of that item, as
 * built by ADBase.getAllAttributes. Its id is the parent's FqId extended with the attribute name,
 * and it reports no children: lookups and relations return null and refresh does nothing.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.object.interfaces.IADAttribute;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.common.MSException;
import ch.dunes.common.object.Base;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.vso.sdk.api.HasChildrenResult;

import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.List;

public class ADAttribute extends Base implements IADAttribute {
	private final Object value;
	private final IADBase parent;

	public ADAttribute(String name, Object value, IADBase parent) {
		// The parent must not be null, since its FqId is read to build this id.
		super(null, parent.getFqId().attr(name), name, null);

		this.value = value;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void refresh() {
	}

	@Override
	public IBase getParent() {
		return parent;
	}

	@Override
	public String getStringValue() {
		if (value != null) {
			return value.toString();
		}
		return "";
	}

	@Override
	public IBase getById(String typeName, FqId fqId) throws MSException {
		return null;
	}
	@Override
	public HasChildrenResult hasChildrenInRelation(String relationName) {
		return HasChildrenResult.No;
	}

	@Override
	public List<? extends IBase> findRelation(String relationName) {
		return null;
	}

}
