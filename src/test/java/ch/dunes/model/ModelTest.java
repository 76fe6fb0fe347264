/*
 * Checks that a workflow category tree survives Java serialization with equal copies, and that
 * DynamicComparator orders packages by a named getter. travel round-trips an object through an
 * in-memory object stream.
 */
package ch.dunes.model;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.model.pkg.Package;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DynamicComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelTest {

	@SuppressWarnings("unchecked")
	private static <T> T travel(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before the bytes are read back.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	void aCategoryTreeTravelsWholeAndItsCopiesEqualTheOriginals() throws Exception {
		// Passing a parent links the child into it, as the copy's getWorkflowCategorys and
		// getWorkflows lookups show.
		WorkflowCategory library = new WorkflowCategory("c1", "Library", null);
		WorkflowCategory mail = new WorkflowCategory("c2", "Mail", library);
		Workflow send = new Workflow("w1", "Send", mail);
		// A plain Object as factory: the copy's factory is null, so this field is not carried by
		// serialization.
		send.setFactory(new Object());
		WorkflowToken run = new WorkflowToken("t1", send, new Date(0), "completed");
		run.getChildWorkflowTokens().add(new WorkflowToken("t2", new Workflow("w2", "Log", mail), new Date(1), "failed"));

		// Serializing only the root category carries the whole tree: subcategories, workflows,
		// tokens and child tokens.
		WorkflowCategory copy = travel(library);
		Workflow sendCopy = copy.getWorkflowCategorys().get(0).getWorkflows().get(0);
		assertEquals(send, sendCopy);
		assertEquals("Library/Mail", sendCopy.getCategoryPath());
		assertNull(sendCopy.getFactory(), "the factory stays on its side");
		assertTrue(sendCopy.getWorkflowTokens().contains(run));
		assertEquals("w2", sendCopy.getWorkflowTokens().iterator().next().getChildWorkflowTokens().iterator().next().getWorkflowId());
		// A Package with the same id and name is not equal to the Workflow.
		assertNotEquals(new Package("w1", "Send"), send, "same id, other kind");
	}

	@Test
	void namesSortWithMissingOnesFirst() {
		List<Package> packages = new ArrayList<>(List.of(new Package("1", "net"), new Package("2", null), new Package("3", "mail")));
		// Sorts by the result of getName(): the null name first, then alphabetically, as shown by
		// each Package's toString.
		packages.sort(new DynamicComparator("getName()"));
		assertEquals("[null, mail, net]", packages.toString());
	}
}
