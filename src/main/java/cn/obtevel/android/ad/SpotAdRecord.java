package cn.obtevel.android.ad;

/**
 * 插屏广告 - 记录
 *
 */
final class SpotAdRecord {

	private int state;//状态
	private int adId;//广告ID
	
	private int type;//广告形式标示
	private boolean closed;//是否被关闭(当插屏未关闭时，这边设为false，当插屏被关闭时，则设为true)
	
	/**
	 * Leaves state 0 and closed false; the other constructor sets state 1.
	 */
	public SpotAdRecord(){}
	
	public SpotAdRecord(int adId, int type)
	{
		this.state = 1;
		this.adId = adId;
		this.type = type;
		this.closed = false;
	}
	
	/**
	 * 获取广告形式标示
	 * @return int
	 */
	public final int getType() {
		return type;
	}
	
	/**
	 * 获取状态
	 * @return int
	 */
	public final int getState() {
		return state;
	}
	
	/**
	 * 获取广告ID
	 * @return int
	 */
	public final int getAdId() {
		return adId;
	}

	/**
	 * 获取是否过关闭<br/>(当插屏未关闭时，这边设为false，当插屏被关闭时，则设为true)
	 * @return boolean
	 */
	public final boolean isClosed() {
		return closed;
	}
	
	/**
	 * 设为已关闭状态
	 */
	public final void markClosed()
	{
		// Only goes one way: nothing here sets closed back to false.
		this.closed = true;
	}
	
}
