package cn.obtevel.android.ad;

/**
 * 插屏广告 - 记录
 *
 */
final class SpotAdRecord {

	private int state;//状态
	private int spotType;//插屏类型(1全屏, 0半屏)
	
	private int type;//广告形式标示
	private boolean fromCache;//是否由缓存的广告响应构建
	
	/**
	 * Leaves state 0 and fromCache false; the other constructor sets state 1.
	 */
	public SpotAdRecord(){}
	
	public SpotAdRecord(int spotType, int type)
	{
		this.state = 1;
		this.spotType = spotType;
		this.type = type;
		this.fromCache = false;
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
	 * 获取插屏类型
	 * @return int
	 */
	public final int getSpotType() {
		return spotType;
	}

	/**
	 * 获取是否由缓存的广告响应构建
	 * @return boolean
	 */
	public final boolean isFromCache() {
		return fromCache;
	}
	
	/**
	 * 设为由缓存构建
	 */
	public final void markFromCache()
	{
		// Only goes one way: nothing here sets fromCache back to false.
		this.fromCache = true;
	}
	
}
