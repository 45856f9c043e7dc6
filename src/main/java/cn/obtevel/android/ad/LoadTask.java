/*
 * Loads one AdResponse's resources for the controller through a new ResourceLoader, on whatever
 * thread runs this task.
 */
package cn.obtevel.android.ad;

final class LoadTask implements Runnable {

    private final AdResponse adData;
	private AdController controller;
    
    LoadTask(AdController controller, AdResponse adData) {
    	
    	this.controller = controller;
        this.adData = adData;
    }

	@Override
	public final void run() {

		ResourceLoader resourceLoader = new ResourceLoader();
		resourceLoader.load(controller, this.adData);
	}
}
