/*
 * Stand-in of the app's cloud server for tests and the start command: the home's people and
 * automation, answered from the Home: users and profile, emergency contacts, rules, scenes,
 * device schedules, notices, activity and health records, camera Wi-Fi, shares and meetings,
 * and the speed test's control messages.
 */
package com.ralvovo.standin;

class HomeReplies {

	private final CloudServer server;
	private final Home home;

	HomeReplies(CloudServer server) {
		this.server = server;
		this.home = server.getHome();
	}

	void register() {
	}
}
