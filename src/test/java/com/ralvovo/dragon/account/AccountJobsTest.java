package com.ralvovo.dragon.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.OGLoginActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends CloudTest {

	private OGFamilyAppActivity main;

	private OGMyProfileActivity openProfile() {
		main = signIn();
		drawer(main, R.string.my_profile);
		OGMyProfileActivity profile = follow(OGMyProfileActivity.class, 5000);
		await("the profile", () -> "Demo".contentEquals(((TextView) profile.findViewById(R.id.first_name_text)).getText()), 5000);
		return profile;
	}

	private static OGMyProfileEditActivity edit(OGMyProfileActivity profile, int row) {
		profile.findViewById(row).performClick();
		return follow(OGMyProfileEditActivity.class, 5000);
	}

	@Test
	public void profileEditsNamesSubscriptionAndPassword() {
		Home.Account demo = server.getHome().findLogin("demo");
		OGMyProfileActivity profile = openProfile();
		OGMyProfileEditActivity first = edit(profile, R.id.firstView);
		((EditText) first.findViewById(R.id.edit_value)).setText("Dana");
		barItem(first, 0);
		await("the new first name at the server", () -> "Dana".equals(demo.firstName), 5000);
		await("and on the profile", () -> "Dana".contentEquals(((TextView) profile.findViewById(R.id.first_name_text)).getText()), 5000);

		OGMyProfileEditActivity subscription = edit(profile, R.id.subView);
		subscription.findViewById(R.id.subscribeRadio).performClick();
		await("subscribed at the server", () -> demo.subscribe, 5000);

		OGMyProfileEditActivity password = edit(profile, R.id.pwdView);
		((EditText) password.findViewById(R.id.old_password)).setText(PASSWORD);
		((EditText) password.findViewById(R.id.new_password)).setText("short");
		((EditText) password.findViewById(R.id.retype_new_password)).setText("short");
		barItem(password, 0);
		assertEquals(password.getString(R.string.less_than_8_charters), ShadowToast.getTextOfLatestToast());
		((EditText) password.findViewById(R.id.new_password)).setText("newpass99");
		((EditText) password.findViewById(R.id.retype_new_password)).setText("newpass99");
		barItem(password, 0);
		await("the new password at the server", () -> "newpass99".equals(demo.password), 5000);
		assertEquals("newpass99", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pwd", ""));
	}

	@Test
	public void emailIsSavedOnlyWhenItsDomainResolves() {
		Home.Account demo = server.getHome().findLogin("demo");
		OGMyProfileActivity profile = openProfile();
		OGMyProfileEditActivity email = edit(profile, R.id.emailView);
		// The domain check resolves the part after '@': an IPv4 literal resolves without a lookup, and
		// the JDK refuses the ambiguous literal 0x7f.0.0.1 before any lookup, so no test reaches a DNS server.
		((EditText) email.findViewById(R.id.edit_value)).setText("dana@0x7f.0.0.1");
		barItem(email, 0);
		await("the refusal", () -> email.getString(R.string.email_dns_lookup_fail).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertFalse(email.isFinishing());
		((EditText) email.findViewById(R.id.edit_value)).setText("dana@127.0.0.1");
		barItem(email, 0);
		await("the new e-mail at the server", () -> "dana@127.0.0.1".equals(demo.email), 5000);
		assertFalse(demo.emailVerified);
		returnTo(profile, email);
		await("the e-mail on the profile", () -> "dana@127.0.0.1".contentEquals(((TextView) profile.findViewById(R.id.email_addr_text)).getText()), 5000);
		assertTrue(shown(profile.findViewById(R.id.email_status)));
	}

	@Test
	public void signOutReturnsToTheLoginScreen() {
		OGMyProfileActivity profile = openProfile();
		profile.findViewById(R.id.signOut).performClick();
		assertTrue(profile.isFinishing());
		returnTo(main, profile);
		OGLoginActivity login = follow(OGLoginActivity.class, 5000);
		assertFalse(login.getIntent().getBooleanExtra("AutoSignIn", true));
		assertFalse(app.control.AppSession.isLoggedIn());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("signout", false));
	}

	/**
	 * Signs in and opens the users page once the app holds the gateway and its plan. The page reads the device list as
	 * it opens and the plan (SERVICE_POLICY, asked for at the device list's end) when a user or contact is added.
	 */
	private OGUsersActivity openUsers() {
		main = signedIn();
		await("the gateway's plan", () -> app.control.DeviceManager.getInstance().findPolicy("20001") != null, 5000);
		tile(main, R.string.users);
		return follow(OGUsersActivity.class, 5000);
	}

	@Test
	public void usersAndEmergencyContactsAreAdded() {
		Home home = server.getHome();
		OGUsersActivity users = openUsers();
		android.view.View pager = users.findViewById(R.id.user_pager);
		await("the gateway's users and contacts", () -> shownText(pager, "Alice") && shownText(pager, "Bob"), 5000);

		pager.findViewById(R.id.add_authorized_users).performClick();
		OGAuthorizedModifyUsersActivity user = follow(OGAuthorizedModifyUsersActivity.class, 5000);
		((EditText) user.findViewById(R.id.authorUserFirstName)).setText("Carol");
		((EditText) user.findViewById(R.id.authorNumber)).setText("2025550177");
		barItem(user, 0);
		await("the invitation at the server", () -> home.members.stream().anyMatch(m -> "12025550177".equals(m.phone) && "Carol".equals(m.firstName)), 5000);

		pager.findViewById(R.id.add_emergency_users).performClick();
		OGContactModifyActivity contact = follow(OGContactModifyActivity.class, 5000);
		((EditText) contact.findViewById(R.id.contactFName)).setText("Erin");
		((EditText) contact.findViewById(R.id.contactNumber)).setText("2025550188");
		contact.findViewById(R.id.notifyByLayout).performClick();
		OGNotifyByActivity notifyBy = follow(OGNotifyByActivity.class, 5000);
		((android.widget.ListView) notifyBy.findViewById(R.id.single_select_list)).performItemClick(null, 2, 2);
		barItem(notifyBy, -1);
		returnTo(contact, notifyBy);
		assertEquals(contact.getResources().getStringArray(R.array.notify_by_value_list)[2], ((TextView) contact.findViewById(R.id.notifyByText)).getText().toString());
		barItem(contact, 0);
		await("the contact at the server", () -> home.contacts.stream().anyMatch(c -> "Erin".equals(c.firstName) && "0".equals(c.type) && "2".equals(c.notifyBy)), 5000);
		tile(main, R.string.users);
		android.view.View again = follow(OGUsersActivity.class, 5000).findViewById(R.id.user_pager);
		await("both on the page when it opens again", () -> shownText(again, "Erin") && shownText(again, "Carol"), 5000);
	}

	@Test
	public void thePlansLimitStopsAnotherLocalAuthorityNumber() {
		OGUsersActivity users = openUsers();
		android.view.View pager = users.findViewById(R.id.user_pager);
		await("the gateway's contacts", () -> shownText(pager, "Bob"), 5000);
		pager.findViewById(R.id.add_local_authority_numbers).performClick();
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		for (android.content.Intent started; (started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertFalse(OGContactModifyActivity.class.getName().equals(started.getComponent().getClassName()));
	}

	static boolean shownText(android.view.View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return v.isShown();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (shownText(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
