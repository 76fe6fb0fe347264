/*
 * An event object with a fixed link to the policy that owns it. Unlike templates, it does not add
 * itself to its owner.
 */
package ch.dunes.model.dunes;

/**
 * An event that a policy or policy template reacts to.
 */
public class PolicyEventDescriptor extends DunesObject {

	private static final long serialVersionUID = 1L;

	private final PolicyGeneric policyGeneric;

	public PolicyEventDescriptor(String id, String name, PolicyGeneric owner) {
		super(id, name);
		this.policyGeneric = owner;
	}

	public PolicyGeneric getPolicyGeneric() {
		return policyGeneric;
	}
}
