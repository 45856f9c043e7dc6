/*
 * Forwards each accelerometer reading to the owning SensorBridge, which hands it to the ad page's
 * JavaScript as JSON under the key accelerometerListener; accuracy changes are ignored.
 */
package cn.obtevel.android.ad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class AccelerometerListener implements SensorEventListener {
  private SensorBridge sensorBridge;

  AccelerometerListener(SensorBridge sensorBridge) {
    this.sensorBridge = sensorBridge;
  }

  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  public final void onSensorChanged(SensorEvent event) {
    // Any exception from building or dispatching is swallowed, so one bad reading is dropped and
    // later ones still go through.
    try {
      SensorBridge.dispatchSensorEvent(this.sensorBridge, Sensor.TYPE_ACCELEROMETER, SensorBridge.buildSensorJson("accelerometerListener", event.values));
    } catch (Exception e) {
    }
  }
}
