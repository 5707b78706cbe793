/*
 * Tests the content server that a freshly created and bound pet engine builds from the real
 * content files. Before each test, Load starts a new service and keeps its contentServer, so no
 * test sees another's changes. Tests load items by id, serve events by family, conditions and
 * history, and finalise a parent's eligible children. ChildIds is the shared route into
 * FinaliseEligibleChildren. Several tests repeat a call many times because child order and random
 * picks can differ from one call to the next.
 */
package com.garnonix.paws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnonix.paws.ContentServer.ContentContext;
import com.garnonix.paws.ContentServer.ContentObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The content server the pet engine builds from the real content files. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
	ContentServer server;

	@Before
	public void Load() {
		// A new service is built for every test, so flags a test adds, such as the Once added to a
		// food item below, do not carry into the next test.
		VirtualPetEngine tmpService = Robolectric.buildService(VirtualPetEngine.class).create().get();
		tmpService.onBind(new Intent());
		server = tmpService.contentServer;
	}

	List<Integer> ChildIds(int pId, List<String> pConditions, List<Integer> pHistory) {
		List<Integer> tmpIds = new ArrayList<Integer>();
		// The history list holds ids already served. The parent returned by
		// FinaliseEligibleChildren holds the children that were kept, and the ids come back in the
		// order offered, so tests comparing lists also check that order.
		ContentObject tmpParent = server.FinaliseEligibleChildren(pConditions, server.LoadContentObjectById(pId), pHistory);
		for (ContentObject tmpChild : tmpParent.GetChildContentObjects()) tmpIds.add(tmpChild.GetId());
		return tmpIds;
	}

	@Test
	public void LoadsEveryContentFileByFamilyAndContext() {
		// The six family lists add up to the whole: 10 + 11 + 10 + 8 + 5 + 5 = 49.
		assertEquals(49, server.allContent.size());
		assertEquals(10, server.foodContent.size());
		assertEquals(11, server.relationshipContent.size());
		assertEquals(10, server.hygieneContent.size());
		assertEquals(8, server.randomContent.size());
		assertEquals(5, server.educationContent.size());
		assertEquals(5, server.rootContent.size());
		assertEquals(ContentContext.HumanPrompt, server.LoadContentObjectById(2).GetContext());
		assertEquals(ContentContext.PetPrompt, server.LoadContentObjectById(3001).GetContext());
		assertEquals("I rolled in the mud. Bath time?", server.LoadContentObjectById(5001).GetText());
		// No item has id 7, and the lookup returns null rather than throwing.
		assertNull(server.LoadContentObjectById(7));
	}

	@Test
	public void ServesEventsByFamilyConditionsAndOnce() {
		// Twenty calls with the same conditions must give the same item, which shows no random
		// pick among food items here.
		for (int i = 0; i < 20; i++) {
			assertEquals(1001, server.ServeFoodEvent(List.of("Hungry"), ContentContext.PetPrompt).GetId());
		}
		// The extra Muddy condition does not stop Starving from selecting 1003.
		assertEquals(1003, server.ServeFoodEvent(List.of("Starving", "Muddy"), ContentContext.PetPrompt).GetId());
		// No food item matches NotHungry, so nothing is served and the result is null.
		assertNull(server.ServeFoodEvent(List.of("NotHungry"), ContentContext.PetPrompt));
		// Passing already-served ids as history moves the relationship and hygiene families past
		// them, to 2003 and 5003.
		assertEquals(2003, server.ServeRelationshipEvent(List.of(), ContentContext.PetPrompt, List.of(2001, 2002)).GetId());
		assertEquals(5003, server.ServeHygieneEvent(List.of(), ContentContext.PetPrompt, List.of(5001)).GetId());
		Set<Integer> tmpServed = new HashSet<Integer>();
		// Fifty draws with no conditions and no history should bring up both 9001 and 9002 and
		// nothing else, even though the random family holds eight items.
		for (int i = 0; i < 50; i++) {
			tmpServed.add(server.ServeRandomEvent(List.of(), ContentContext.PetPrompt, List.of()).GetId());
		}
		assertEquals(Set.of(9001, 9002), tmpServed);

		// Food is served without a history, so a food item flagged Once is still served.
		server.foodContent.get(0).GetFlags().add("Once");
		assertEquals(1001, server.ServeFoodEvent(List.of("Hungry"), ContentContext.PetPrompt).GetId());
	}

	@Test
	public void FiltersChildrenByReferenceAndObjectConditions() {
		// The same parent 1101 gives a different child for each condition: NotHungry and Full both
		// keep 1201, Stuffed keeps 1204, and Hungry keeps none.
		assertEquals(List.of(1201), ChildIds(1101, List.of("NotHungry"), List.of()));
		assertEquals(List.of(1201), ChildIds(1101, List.of("Full"), List.of()));
		assertEquals(List.of(1204), ChildIds(1101, List.of("Stuffed"), List.of()));
		assertEquals(List.of(), ChildIds(1101, List.of("Hungry"), List.of()));

		// A reference with the optional ids 1201|1204 offers one of them.
		ContentObject tmpParent = server.new ContentObject();
		// AddPotentialChild returns the index of a new reference. Each SetChildId with true adds
		// an optional id to that reference, so the reference offers one of 1201 or 1204.
		int tmpReference = tmpParent.AddPotentialChild();
		tmpParent.SetChildId(tmpReference, 1201, true);
		tmpParent.SetChildId(tmpReference, 1204, true);
		Set<Integer> tmpIds = new HashSet<Integer>();
		for (int i = 0; i < 40; i++) {
			for (ContentObject tmpChild : server.FinaliseEligibleChildren(List.of("Stuffed"), tmpParent, List.of()).GetChildContentObjects()) {
				tmpIds.add(tmpChild.GetId());
			}
			// Each finalise replaces the parent's children instead of adding to them, so the list
			// holds one child on every pass even though the same parent is reused forty times.
			assertEquals(1, tmpParent.GetChildContentObjects().size());
		}
		assertEquals(Set.of(1201, 1204), tmpIds);
	}

	@Test
	public void OverrideWinsUntilOnceHasServedIt() {
		// With an empty history the override child 5203 wins. Once 5203 is in the history, 5201 is
		// offered instead.
		assertEquals(List.of(5203), ChildIds(5101, List.of(), List.of()));
		assertEquals(List.of(5201), ChildIds(5101, List.of(), List.of(5203)));
	}

	@Test
	public void KeepsChildOrderOnlyUnderNotRandom() {
		Set<List<Integer>> tmpOrders = new HashSet<List<Integer>>();
		for (int i = 0; i < 50; i++) {
			// Under NotRandom, 2001's children keep their order on all fifty runs. The children of
			// 1001 are shuffled, so both orders should appear.
			assertEquals(List.of(2101, 2102), ChildIds(2001, List.of(), List.of()));
			tmpOrders.add(ChildIds(1001, List.of(), List.of()));
		}
		assertEquals(Set.of(List.of(1101, 1102), List.of(1102, 1101)), tmpOrders);
	}

	@Test
	public void RootOffersThePromptsWhoseConditionsHold() {
		List<Integer> tmpIds = new ArrayList<Integer>();
		// The root keeps, in order, the prompts whose conditions hold. Muddy opens prompt 4, while
		// NotHungry leaves two prompts.
		for (ContentObject tmpChild : server.GetNewRootContentObject(List.of("Muddy"), List.of()).GetChildContentObjects()) {
			tmpIds.add(tmpChild.GetId());
		}
		assertEquals(List.of(2, 3, 4), tmpIds);
		assertEquals(2, server.GetNewRootContentObject(List.of("NotHungry"), List.of()).GetChildContentObjects().size());
	}

	@Test
	public void CopyTakesAnotherItemsChildrenOrConditions() {
		// The children are sorted before comparing, because 1002 takes the children of 1001, which
		// come in either order.
		assertEquals(List.of(1101, 1102), ChildIds(1002, List.of(), List.of()).stream().sorted().toList());
		assertEquals(List.of("Muddy"), server.LoadContentObjectById(4).GetConditions());
	}

	@Test
	public void SerializesWithItsContent() throws Exception {
		// The test passes if writing raises no exception, which requires every object reachable
		// from the server to be serializable.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(server);
	}
}
