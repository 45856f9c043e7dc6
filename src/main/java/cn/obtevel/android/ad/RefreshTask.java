/*
 * Calls the controller's refresh on whichever thread executes this task.
 */
package cn.obtevel.android.ad;

final class RefreshTask implements Runnable {

	private AdController controller;

	RefreshTask(AdController controller) {

		this.controller = controller;
	}

	@Override
	public final void run() {
		
		this.controller.refresh();
	}
}
