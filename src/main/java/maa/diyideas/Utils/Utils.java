/*
 * Reports whether the app runs on an emulator, counting Firebase Test Lab devices as emulators and
 * otherwise relying on the library's emulator check.
 */
package maa.diyideas.Utils;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.blankj.utilcode.util.DeviceUtils;

public class Utils {
   static public boolean isEmulator(Activity activity){
        try{
            // Devices in Firebase Test Lab set this system setting to "true"
            String testLabSetting = Settings.System.getString(activity.getContentResolver(), "firebase.test.lab");
            if ("true".equals(testLabSetting)) {
                return true;
            }else {
                return DeviceUtils.isEmulator();
            }
        }catch (Exception e){
            // Failures reading the setting fall back to the library check rather than propagating.
            Log.d("isEmulator","Error: "+e.getMessage());
            return DeviceUtils.isEmulator();
        }
    }
}
