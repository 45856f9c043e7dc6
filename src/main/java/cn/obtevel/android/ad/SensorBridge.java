/*
 * Connects device motion sensors and user actions to an ad WebView's JavaScript. The constructor
 * registers one listener each for the accelerometer, gyroscope and orientation sensors. Each
 * listener turns its x, y and z values into JSON with buildSensorJson, then calls
 * dispatchSensorEvent. That method loads a javascript: URL which calls onSensorEvent with the
 * sensor type and the JSON string. The notify methods likewise call fixed page functions for
 * click, cancel and confirmation.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class SensorBridge {
  private Context context = null;
  private AdWebView webView = null;
  private SensorManager sensorManager = null;

  /**
   * 构造方法，初始化加速度传感器、陀螺仪传感器、方向传感器
   * @param c 上下文
   * @param webView 广告WebView
   */
  public SensorBridge(Context c, AdWebView webView) {
    context = c;
    this.webView = webView;
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // 加速度传感器 (a sensor the device lacks is null, and registerListener then does nothing)
    sensorManager.registerListener(new AccelerometerListener(this), sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    // 陀螺仪传感器
    sensorManager.registerListener(new GyroscopeListener(this), sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
    // 方向传感器
    sensorManager.registerListener(new OrientationListener(this), sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
  }

  /**
   * 将传感器的x、y、z数值组装为JSON字符串
   * @param key JSON中的键名
   * @param values 传感器数值
   * @return JSON字符串
   * @throws JSONException
   */
  protected static String buildSensorJson(final String key, float[] values) throws JSONException {
    // Maps values[0], values[1] and values[2] to x, y and z. Example: key gyroscopeListener with
    // values 1, 2, 3 gives an object holding x 1, y 2, z 3 under that key. Fewer than three values
    // throw, and the listeners swallow that.
    JSONObject outer = new JSONObject();
    JSONObject inner = new JSONObject();
    inner.put("z", values[2]);
    inner.put("y", values[1]);
    inner.put("x", values[0]);
    outer.put(key, inner);

    return outer.toString();
  }

  static void dispatchSensorEvent(SensorBridge sensorBridge, int sensorType, String value) {
    // Example: an accelerometer event (type 1) loads javascript:onSensorEvent(1, '{...}'), so the
    // page receives the JSON wrapped in single quotes as a string.
    String url = "javascript:" + String.format("onSensorEvent(%d, '%s')",sensorType, value);
    sensorBridge.webView.loadUrl(url);
  }

  /**
   * 通知广告点击已取消
   */
  public final void notifyBannerClickCanceled() {
    String url = "javascript:" + "onAdBannerClickCanceled()";
    this.webView.loadUrl(url);
  }

  /**
   * 通知用户已确认
   */
  public final void notifyUserConfirmed() {
    String url = "javascript:" + "onAdUserConfirmed()";
    this.webView.loadUrl(url);
  }

  /**
   * 通知广告被点击
   */
  public final void notifyBannerClicked(int x, int y) {
    // The coordinates are passed quoted, as strings. For example, x 10 and y 20 call
    // onAdBannerClicked('10', '20').
    String url = "javascript:" + String.format("onAdBannerClicked('%d', '%d')", x, y);
    this.webView.loadUrl(url);
  }
}
