/*
 * Decline-install button listener; its click does nothing, so no install is started.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;

/**
 * 拒绝安装按钮的监听器，不做任何操作
 */
final class DeclineListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
