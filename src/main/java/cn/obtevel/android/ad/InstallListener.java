/*
 * Positive-button listener for the install dialog; it starts the install intent prepared in
 * performDownload through the handler's current context.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;
import android.content.Intent;

final class InstallListener implements DialogInterface.OnClickListener
{
	private final Intent intent;
	private ClickActionHandler owner;
	
	InstallListener(ClickActionHandler owner, Intent intent)
	{
		this.owner = owner;
		this.intent = intent;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		ClickActionHandler.getContext(owner).startActivity(intent);
	}
}
