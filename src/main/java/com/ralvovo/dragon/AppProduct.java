/*
 * Holds one constant that fixes the product flavor of this build to WWALARM.
 */
package com.ralvovo.dragon;

public final class AppProduct
{

	/** Product flavor. */
	public static final AppBuildType product = AppBuildType.WWALARM;

}
