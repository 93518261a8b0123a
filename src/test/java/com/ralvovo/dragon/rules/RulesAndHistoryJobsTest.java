package com.ralvovo.dragon.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.rules.view.RuleEditActivity;
import com.ralvovo.dragon.rules.view.RuleListActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesAndHistoryJobsTest extends CloudTest {

	static void dump(View v, String ind) {
		String id = v.getId() > 0 ? name(v) : "";
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.isShown() ? "" : " (hidden)") + " " + v.getWidth() + "x" + v.getHeight() + (v.isEnabled() ? "" : " disabled"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	static String name(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "" + v.getId();
		}
	}

	/** Clicks the list row that shows this text on the editor's current page. */
	static void choose(RuleEditActivity edit, String text) {
		View page = ((androidx.viewpager.widget.ViewPager) edit.findViewById(R.id.rule_edit_view_pager)).getChildAt(0);
		View[] row = new View[1];
		await("the choice " + text, () -> (row[0] = rowOf(edit.findViewById(R.id.rule_edit_view_pager), text)) != null, 3000);
		row[0].performClick();
	}

	static View rowOf(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
			View row = v;
			while (!(row.getParent() instanceof RecyclerView))
				row = (View) row.getParent();
			return row;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = rowOf(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Signs in and opens the rule list, once it shows the home's rule. */
	private RuleListActivity ruleList() {
		drawer(signIn(), R.string.rule_trigger_condition);
		RuleListActivity list = follow(RuleListActivity.class, 5000);
		RecyclerView rules = list.findViewById(R.id.rule_list_view);
		await("the home's rule", () -> rules.getAdapter().getItemCount() == 1, 5000);
		return list;
	}

	@Test
	public void ruleEditorWizardAddsARule() {
		Home home = server.getHome();
		RuleListActivity list = ruleList();
		RecyclerView rules = list.findViewById(R.id.rule_list_view);
		barItem(list, 0);
		RuleEditActivity edit = follow(RuleEditActivity.class, 5000);
		View next = edit.findViewById(R.id.rule_edit_step_next_text_view);
		String[] steps = {"Armed", "Home", "Turn on switch", "Lamp Plug"};
		for (String step : steps) {
			choose(edit, step);
			assertTrue(step, next.isEnabled());
			next.performClick();
		}
		try { await("the summary", () -> edit.getString(R.string.done).contentEquals(((TextView) next).getText()) && next.isEnabled(), 3000); } catch (AssertionError e) { dump(edit.getWindow().getDecorView(), ""); throw e; }
		next.performClick();
		returnTo(list, edit);
		await("the new rule at the server", () -> home.rules.stream().anyMatch(r -> "ARM".equals(r.trigger) && "TURN_ON_SWITCH".equals(r.action) && "40003".equals(r.actionDeviceUid)), 5000);
		await("and in the list", () -> rules.getAdapter().getItemCount() == 2, 5000);
	}

	/** A rule whose trigger this app does not know comes first: the home's rule after it is still listed. */
	@Test
	public void aRuleOfAnUnknownTriggerLeavesTheRulesAfterIt() {
		Home.Rule unknown = new Home.Rule();
		unknown.id = 60002;
		unknown.trigger = "DOORBELL_RUNG";
		unknown.triggerDeviceType = Home.KIND_OPU;
		unknown.triggerDeviceUid = "20001";
		unknown.action = "EVENT";
		server.getHome().rules.add(0, unknown);
		ruleList();
	}

	@Test
	public void noticeHistoryPagesByThirtyAndOpensTheEvent() {
		Home home = server.getHome();
		Home.Gateway g = home.gateway(20001);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 44; i++) {
			Home.Notice n = new Home.Notice();
			n.id = home.nextId();
			n.opuUid = g.uid;
			n.time = now - (i + 1) * 60_000L;
			n.valueName = "SWITCH_ON";
			n.sensorName = "Lamp Plug";
			n.by = "HOME8_SCHEDULE";
			home.notices.add(n);
		}
		Home.Event motion = home.addEvent(g, g.sensors.get(1), "MOTION", now - 30_000L);
		Home.Notice seen = new Home.Notice();
		seen.id = home.nextId();
		seen.opuUid = g.uid;
		seen.time = motion.time;
		seen.valueName = "PIRSTATE";
		seen.sensorName = "Hallway";
		seen.eventId = String.valueOf(motion.id);
		home.notices.add(seen);

		OGFamilyAppActivity main = signIn();
		// stay-arm, arm and disarm as the arm screen does, through the control layer
		app.control.ApiClient.getInstance().setArmMode("20001", "2", null);
		await("stay-armed", () -> Home.STAY.equals(g.arm), 5000);
		app.control.ApiClient.getInstance().setArmMode("20001", "1", null);
		await("armed", () -> Home.AWAY.equals(g.arm), 5000);
		app.control.ApiClient.getInstance().disarm("20001", null);
		await("disarmed", () -> Home.DISARMED.equals(g.arm), 5000);
		drawer(main, R.string.history);
		com.ralvovo.dragon.historylog.OGHistoryLogActivity history = follow(com.ralvovo.dragon.historylog.OGHistoryLogActivity.class, 5000);
		RecyclerView list = history.findViewById(R.id.historyRecyclerView);
		// The list asks for the next 30 as soon as its first rows show (the prefetch distance is a page).
		await("all 49 notices in two pages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 49, 5000);
		java.util.List<com.ralvovo.standin.Frame> pages = server.getRequests("GET_NOTICE_LOG");
		assertEquals(2, pages.size());
		assertEquals("30", pages.get(0).get("MAX"));
		assertEquals("0", pages.get(0).get("STANDARD_TIMESTAMP"));
		assertEquals(String.valueOf(now - 26 * 60_000L), pages.get(1).get("STANDARD_TIMESTAMP"));

		// who armed and disarmed: the three newest rows, and the home's own arming on the second page
		java.util.List<String> said = new java.util.ArrayList<>();
		for (int at : new int[] {0, 1, 2, 48}) {
			RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(at));
			list.getAdapter().bindViewHolder(row, at);
			said.add(((TextView) row.itemView.findViewById(R.id.firstLine)).getText().toString());
		}
		// the three may share a millisecond, so their order is not asked
		assertEquals("Armed by Demo User", said.remove(3));
		java.util.Collections.sort(said);
		assertEquals(java.util.List.of("Armed by Demo User", "Disarmed by Demo User", "Stayarmed by Demo User"), said);

		View first = list.getLayoutManager().findViewByPosition(3);
		first.performClick();
		android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The events screen opens on the event the session now names.
		started(com.ralvovo.dragon.StorageTabActivity.class, 5000);
		assertEquals(String.valueOf(motion.id), com.ralvovo.dragon.OGApplication.getInstance().getSessionManager().pendingNotificationEventId);
	}

	@Test
	public void ruleSwitchedOffThenRemovedAndTheCapOf99() {
		Home home = server.getHome();
		OGFamilyAppActivity main = signIn();
		drawer(main, R.string.rule_trigger_condition);
		RuleListActivity list = follow(RuleListActivity.class, 5000);
		RecyclerView rules = list.findViewById(R.id.rule_list_view);
		await("the home's rule", () -> rules.getChildCount() == 1, 5000);
		((android.widget.CompoundButton) rules.getChildAt(0).findViewById(R.id.rule_item_status_switch)).setChecked(false);
		await("the rule off at the server", () -> "0".equals(home.rules.get(0).status), 5000);
		await("the list redrawn", () -> rules.getChildCount() == 1 && rules.getChildAdapterPosition(rules.getChildAt(0)) == 0 && !rules.isLayoutRequested()
				&& !((android.widget.CompoundButton) rules.getChildAt(0).findViewById(R.id.rule_item_status_switch)).isChecked(), 5000);
		rules.getChildAt(0).findViewById(R.id.rule_item_remove).performClick();
		dialogSaying(String.format(list.getString(R.string.mng_intg_lc_remove_user_warning), list.getString(R.string.rule_applet)), 3000)
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		await("the rule gone at the server", home.rules::isEmpty, 5000);

		for (int i = 0; i < 99; i++) {
			Home.Rule r = new Home.Rule();
			r.id = home.nextId();
			r.opuUid = 20001;
			r.trigger = "ARM";
			r.triggerDeviceType = Home.KIND_OPU;
			r.triggerDeviceUid = "20001";
			r.action = "TURN_ON_SWITCH";
			r.actionDeviceType = Home.KIND_SENSOR;
			r.actionDeviceUid = "40003";
			home.rules.add(r);
		}
		drawer(main, R.string.rule_trigger_condition);
		RuleListActivity full = follow(RuleListActivity.class, 5000);
		RecyclerView all = full.findViewById(R.id.rule_list_view);
		await("the 99 rules", () -> all.getAdapter().getItemCount() == 99, 5000);
		barItem(full, 0);
		dialogSaying(full.getString(R.string.rule_exceed_rule_warning), 3000);
		for (android.content.Intent opened; (opened = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertTrue(!RuleEditActivity.class.getName().equals(opened.getComponent().getClassName()));
	}

	/** A new rule is left after the list was recreated: no other rule is deleted. */
	@Test
	public void aNewRuleLeftAfterTheListIsRecreatedKeepsTheOtherRules() {
		Home home = server.getHome();
		RuleListActivity list = ruleList();
		barItem(list, 0);
		RuleEditActivity edit = follow(RuleEditActivity.class, 5000);
		int request = org.robolectric.Shadows.shadowOf(list).peekNextStartedActivityForResult().requestCode;
		// the list is recreated (the phone turned) while the editor is open
		RuleListActivity again = recreate(list);
		RecyclerView reloaded = again.findViewById(R.id.rule_list_view);
		await("the home's rule again", () -> reloaded.getAdapter().getItemCount() == 1, 5000);
		barItem(edit, -1);
		server.clearRequests();
		org.robolectric.Shadows.shadowOf(again).callOnActivityResult(request, org.robolectric.Shadows.shadowOf(edit).getResultCode(), org.robolectric.Shadows.shadowOf(edit).getResultIntent());
		app.control.RuleManager.getInstance().requestRules();
		await("a later request at the server", () -> !server.getRequests("GET_RULES").isEmpty(), 5000);
		assertTrue(server.getRequests("DELETE_RULE").isEmpty());
		assertEquals(1, home.rules.size());
	}
}
