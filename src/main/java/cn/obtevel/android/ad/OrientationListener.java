/*
 * Forwards each orientation sensor reading to the owning SensorBridge, which passes it to the ad
 * page's JavaScript as JSON under orientationListener; accuracy changes are ignored.
 */
package cn.obtevel.android.ad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class OrientationListener implements SensorEventListener {
  private SensorBridge sensorBridge;

  OrientationListener(SensorBridge sensorBridge) {
    this.sensorBridge = sensorBridge;

  }

  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  public final void onSensorChanged(SensorEvent event) {
    // Any exception is swallowed, so a failed reading is skipped and later readings still reach
    // the page.
    try {
      SensorBridge.dispatchSensorEvent(this.sensorBridge, Sensor.TYPE_ORIENTATION, SensorBridge.buildSensorJson("orientationListener", event.values));
    } catch (Exception e) {

    }

  }
}
