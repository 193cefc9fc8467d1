/*
 * Reports whether a feature is available; isAvailable returns true in every case.
 */
package unnamed;

/**
 * Feature flags
 */
public final class FeatureFlags
{
	public static boolean isAvailable(){
		return true;
	}
}
