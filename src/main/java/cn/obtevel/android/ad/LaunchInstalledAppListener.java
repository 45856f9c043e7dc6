/*
 * Positive-button listener for the dialog that offers to open an installed app; on click it looks
 * up the package's launch intent and starts it through the handler's context.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;
import android.content.Intent;

final class LaunchInstalledAppListener implements DialogInterface.OnClickListener
{
	private final String packageName;
	
	private ClickActionHandler owner;
	
	LaunchInstalledAppListener(ClickActionHandler owner, String packageName)
	{
		this.owner = owner;
		this.packageName = packageName;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent alreadyInstalledIntent = owner.context.getPackageManager().getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null when the package has no launchable activity, and
		// the click then does nothing.
		if (alreadyInstalledIntent != null) {
			owner.context.startActivity(alreadyInstalledIntent);					
		}
	}
}
