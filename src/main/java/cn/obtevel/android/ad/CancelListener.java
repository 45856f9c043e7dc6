/*
 * Cancel-button listener whose click does nothing, so the dialog simply closes.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;

/**
 * 取消按钮的监听器，不做任何操作
 */
final class CancelListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
