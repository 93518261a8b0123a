/*
 * Stand-in of the app's cloud server for tests and the start command: the session requests, from
 * the Home's accounts. CONNECT (login, or an anonymous tour session), the sign-up by phone
 * verification (NEW_USER, AUTHENTICATE, ASK_ACCESS_CODE, PASSWORD), the password reset
 * (FORGOT_PASSWORD, ACCESS_CODE, CHANGEPASSWORD) and the push registration.
 */
package com.ralvovo.standin;

import java.security.SecureRandom;

class SessionReplies {

	/** CONNECT_ACK STATUS values the app maps to its messages (ConnStateAdapter). */
	static final String OK = "0", AUTH_FAILED = "1", VERSION_NOT_SUPPORTED = "2";

	/** Phone-verification error codes (OGPhoneVerifyActivity.onErrorCode). */
	static final int VERIFIED = 300, WRONG_CODE = 301, CODE_EXPIRED = 303, TOO_MANY = 7307;

	private final CloudServer server;
	private final Home home;
	private final SecureRandom random = new SecureRandom();

	SessionReplies(CloudServer server) {
		this.server = server;
		this.home = server.getHome();
	}

	void register() {
		server.on("NEW_USER", this::newUser);
		server.on("ASK_ACCESS_CODE", this::askAccessCode);
		server.on("AUTHENTICATE", this::authenticate);
		server.on("PASSWORD", this::password);
		server.on("FORGOT_PASSWORD", this::forgotPassword);
		server.on("ACCESS_CODE", this::accessCode);
		server.on("CHANGEPASSWORD", this::changePassword);
		server.on("FCM_TOKEN", this::pushToken);
		server.on("ADMTOKEN", this::pushToken);
	}

	/** CONNECT, group AUTH_INFO: cmd 6 with STATUS 0, UID, TOKEN, COUNT, BIZ_SERVICE; or a refusal. */
	void connect(CloudServer.Link link, Frame req) {
		Frame ack = link.reply(req, "AUTH_INFO");
		ack.from = CloudServer.SERVER_UID;
		link.connectInfo = req;
		String min = home.minimumVersion;
		if (min != null && compareVersions(req.get("SW_VER", "0"), min) < 0) {
			link.send(ack.add("STATUS", VERSION_NOT_SUPPORTED));
			return;
		}
		Home.Account account;
		if ("1".equals(req.get("VIEW_PUBLIC")) && !req.has("USER")) {
			account = home.guest();
		} else {
			account = home.findLogin(req.get("USER"));
			if (account == null || account.password == null || !account.password.equals(req.get("PWD"))) {
				link.send(ack.add("STATUS", AUTH_FAILED));
				return;
			}
		}
		account.lastToken = hex(16);
		link.account = account;
		ack.to = account.uid;
		link.send(ack.add("STATUS", OK).add("UID", account.uid).add("TOKEN", account.lastToken)
				.add("COUNT", home.gatewaysOf(account).size()).add("BIZ_SERVICE", "0"));
	}

	// ---- sign-up: the code "sent" to the phone is in home.verifications ----

	private void newUser(CloudServer.Link link, Frame req) {
		Home.Verification v = new Home.Verification();
		v.id = home.nextId();
		v.phone = req.get("PHONE_NUM");
		v.code = code();
		home.verifications.add(v);
		link.verification = v;
		Frame r = link.reply(req, "AUTHORIZATION").add("UID", v.id);
		r.to = v.id;
		link.send(r);
	}

	private void askAccessCode(CloudServer.Link link, Frame req) {
		Home.Verification v = verificationOf(link, req);
		if (v == null) {
			link.send(link.reply(req, "ERROR").add("ERROR_CODE", CODE_EXPIRED));
			return;
		}
		if (++v.attempts > 5) {
			link.send(link.reply(req, "ERROR").add("ERROR_CODE", TOO_MANY));
			return;
		}
		v.code = code();
		link.send(link.reply(req, "AUTHORIZATION").add("UID", v.id));
	}

	private void authenticate(CloudServer.Link link, Frame req) {
		Home.Verification v = verificationOf(link, req);
		if (v == null) {
			link.send(link.reply(req, "ERROR").add("ERROR_CODE", CODE_EXPIRED));
		} else if (!v.code.equals(req.get("ACCESS_CODE"))) {
			link.send(link.reply(req, "ERROR").add("ERROR_CODE", WRONG_CODE));
		} else {
			v.verified = true;
			link.send(link.reply(req, "SET_PASSWORD").add("UID", v.id));
		}
	}

	/**
	 * The new account's password (and e-mail and names): the account is made, with the phone
	 * number as its user name. With an e-mail the app is told to verify it (VERIFICATION_ACK),
	 * without one the sign-up is done (ERROR 300).
	 */
	private void password(CloudServer.Link link, Frame req) {
		Home.Verification v = verificationOf(link, req);
		if (v == null || !v.verified) {
			link.send(link.reply(req, "ERROR").add("ERROR_CODE", CODE_EXPIRED));
			return;
		}
		Home.Account a = home.findPhone(v.phone);
		if (a == null) {
			a = home.addAccount(home.nextId(), v.phone, null, v.phone, null, null, null);
		}
		a.password = req.get("PASSWORD");
		a.email = req.get("EMAIL", a.email);
		a.firstName = req.get("FIRST_NAME", a.firstName);
		a.lastName = req.get("LAST_NAME", a.lastName);
		home.verifications.remove(v);
		link.verification = null;
		if (a.email != null && !a.email.isEmpty()) {
			link.send(link.reply(req, "VERIFICATION_ACK").add("UID", a.uid).add("EMAIL", a.email));
		} else {
			link.send(link.reply(req, "ERROR").add("ERROR_CODE", VERIFIED));
		}
	}

	private Home.Verification verificationOf(CloudServer.Link link, Frame req) {
		for (Home.Verification v : home.verifications) {
			if (v.id == req.from) {
				return v;
			}
		}
		return link.verification;
	}

	// ---- password reset: FORGOT_PASSWORD, ACCESS_CODE, CHANGEPASSWORD; STATUS 200 when done ----

	private void forgotPassword(CloudServer.Link link, Frame req) {
		String phone = req.get("PHONE_NUM");
		Home.Account a = home.findPhone(phone);
		String status;
		if (phone == null || phone.isEmpty() || a == null) {
			status = "500";
		} else {
			Home.Verification v = findReset(req.get("COUNTRY_CODE"), phone);
			if (v == null) {
				v = new Home.Verification();
				v.id = home.nextId();
				v.countryCode = req.get("COUNTRY_CODE");
				v.phone = phone;
				home.verifications.add(v);
			}
			if (++v.attempts > 5) {
				status = String.valueOf(TOO_MANY);
			} else {
				v.code = code();
				v.verified = false;
				status = "200";
			}
		}
		link.send(link.reply(req, "FORGOT_PASSWORD_ACK").add("STATUS", status));
	}

	private void accessCode(CloudServer.Link link, Frame req) {
		Home.Verification v = findReset(req.get("COUNTRY_CODE"), req.get("PHONE_NUM"));
		boolean ok = v != null && v.code != null && v.code.equals(req.get("ACCESS_CODE"));
		if (ok) {
			v.verified = true;
		}
		link.send(link.reply(req, "ACCESS_CODE_ACK").add("STATUS", ok ? "200" : String.valueOf(WRONG_CODE)));
	}

	private void changePassword(CloudServer.Link link, Frame req) {
		Home.Verification v = findReset(req.get("COUNTRY_CODE"), req.get("PHONE_NUM"));
		Home.Account a = home.findPhone(req.get("PHONE_NUM"));
		String pwd = req.get("NEW_PASSWORD");
		String status;
		if (v == null || !v.verified || a == null) {
			status = String.valueOf(CODE_EXPIRED);
		} else if (pwd == null || pwd.isEmpty()) {
			status = "500";
		} else {
			a.password = pwd;
			home.verifications.remove(v);
			status = "200";
		}
		link.send(link.reply(req, "CHANGEPASSWORD_ACK").add("STATUS", status));
	}

	private Home.Verification findReset(String countryCode, String phone) {
		for (Home.Verification v : home.verifications) {
			if (v.phone != null && v.phone.equals(phone)
					&& (v.countryCode == null || countryCode == null || v.countryCode.equals(countryCode))) {
				return v;
			}
		}
		return null;
	}

	/** FCM_TOKEN / ADMTOKEN: the token comes in REGISTRATIONID chunks of up to 255 characters. */
	private void pushToken(CloudServer.Link link, Frame req) {
		link.account.pushToken = String.join("", req.getAll("REGISTRATIONID"));
		// the registered phone is told the account's push settings
		link.send(link.reply(req, "SET_PUSH_NOTIFICATION").add("VALUE", link.account.pushMode));
		link.send(link.reply(req, "SET_PUSH_AUDIO").add("VALUE", link.account.pushAudio ? "1" : "0")
				.add("REPEAT", link.account.pushAudioRepeat));
	}

	private String code() {
		return String.format("%04d", random.nextInt(10000));
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02X", random.nextInt(256)));
		}
		return sb.toString();
	}

	/** Compares dotted versions number by number ("3.0.0.4" < "3.1"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
