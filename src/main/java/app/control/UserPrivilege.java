package app.control;

import android.content.Context;

import com.ralvovo.model.ProductTourManager;

/**
 * What the signed-in user may do from the drawer. The product tour's anonymous session shows the
 * home but may not add devices.
 */
public class UserPrivilege {

	private static final UserPrivilege instance = new UserPrivilege();

	public static UserPrivilege getInstance() {
		return instance;
	}

	public boolean canAddDevice(Context context) {
		return !ProductTourManager.isTourActive();
	}
}
