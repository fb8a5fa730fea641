/*
 * Gathers helpers used across the app behind one eagerly created instance, plus a few static
 * methods. They cover device and build details, the Android ID used for client and device
 * identifiers, and temperature and dp conversions. Most sensor helpers classify a sensor by
 * comparing its hardware type string against fixed names, ignoring case, and treat a null or empty
 * type as no match. The temperature helpers read the account's unit from WallyApplication, and the
 * EULA check compares a stored preference with a string resource.
 */
package com.dalravex.wally.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.dalravex.wally.BuildConfig;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.PlaceByGateway;
import com.dalravex.wally.model.SNID;
import com.dalravex.wally.model.Sensor;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WallyUtil {

    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * access.
     */
    private static WallyUtil ourInstance = new WallyUtil();

    public static WallyUtil getInstance() {
        return ourInstance;
    }

    private WallyUtil() {

    }

    public boolean isProdBuild(){
        // Compares the build flavor, ignoring case, against the production flavor name.
        if(BuildConfig.FLAVOR.equalsIgnoreCase("playStoreProd")) {
            return true;
        }
        return false;
    }
    
    public int getAppVersion(Context context) {
        try {
            // Looks up this app's own package. A NameNotFoundException is rethrown unchecked, so
            // callers get either the versionCode or an exception, never a default value.
            PackageInfo packageInfo = context
                    .getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. With manufacturer "acme", model "acme X1" gives
        // "Acme X1", and model "X1" also gives "Acme X1", so the maker name is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases only the first character and leaves the rest unchanged. Null or empty input
     * yields an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        } 
    }
    
    public String getDeviceNameSetByUser(){
    	BluetoothAdapter mBluetoothAdapter = null;
    	String setName;
    	// getDefaultAdapter returns null on devices without Bluetooth, and reading the name can
    	// fail without permission. Either failure is caught, and the method returns null.
    	try{
	    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	setName = mBluetoothAdapter.getName();
    	}catch(Throwable t){
    		setName = null;
    	}
    	return setName;
    }

    /**
     * A null sensor or a null hardware type keeps the default V1; otherwise the private overload
     * maps the type.
     */
    public String getSensorVersion(Sensor sensor) {

        String sensorVersion = "V1";
        if(sensor != null && sensor.getHardwareType() != null) {
        	sensorVersion = getSensorVersion(sensor.getHardwareType());
        }

        return sensorVersion;
    }

    public String getSensorVersion(SNID sensor) {

        // The SNID is gated on getHardware() being non-null, and the version is then derived from
        // getHardwareType().
        String sensorVersion = "V1";
        if(sensor != null && sensor.getHardware()!= null) {
            sensorVersion = getSensorVersion(sensor.getHardwareType());
        }

        return sensorVersion;
    }
    
    /**
     * Only FourInOneSensor, in any case, maps to V2. Every other type, and null, gives V1.
     */
    private String getSensorVersion(String hardwareType) {
    	String sensorVersion = "V1";
        if(hardwareType != null) {

            if(hardwareType.equalsIgnoreCase("FourInOneSensor")) {
                sensorVersion = "V2";
            } else {
                sensorVersion = "V1";
            }
        }

        return sensorVersion;
    }

    public boolean isV2Sensor(String version) {

        boolean shouldShow = false;

        // Matches the strings produced by getSensorVersion, ignoring case; null gives false.
        if(version != null && version.equalsIgnoreCase("V2")) {
            shouldShow = true;
        }

        return shouldShow;
    }

    public boolean isV1Sensor(String version) {

        boolean shouldShow = false;

        if(version != null && version.equalsIgnoreCase("V1")) {
            shouldShow = true;
        }

        return shouldShow;
    }

    public boolean isV2Gateway(Gateway gateway) {

        boolean shouldShow = false;

        // Requires a hardware type on any non-null gateway, since it is compared directly.
        if(gateway != null && gateway.getHardwareType().equalsIgnoreCase("V2Gateway")) {
            shouldShow = true;
        }

        return shouldShow;
    }

    /**
     * The ANDROID_ID setting is prefixed with "gcm:". When the ID is null, empty or unreadable,
     * the literal text "null" is used instead, giving "gcm:null".
     */
    public String getClientId(Context context) {
        String clientId = null;
        try {
            clientId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clientId = StringUtils.join(new String[]{"gcm:", clientId != null && clientId.length() > 0 ? clientId : "null"});
        return clientId;
    }

    /**
     * Performs the same lookup as getClientId without the prefix, so a missing ID yields the
     * string "null" rather than a null reference.
     */
    public String getDeviceId(Context context) {
        String clientId = null;
        try {
            clientId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clientId = clientId != null && clientId.length() > 0 ? clientId : "null";
        return clientId;
    }
    
    public boolean isSensorAlarmed(Sensor sensor){
    	// The sensor and its activity list must both be non-null for the loop to run.
    	List<Activity> activityList = sensor.getActivities();
    	boolean isAlarm = false;
    	// The loop stops at the first sensor_alarm activity, ignoring case.
    	for(Activity activity:activityList){
    		if(Activity.ActivityType.sensor_alarm.equalsType(activity.getType())){
    			isAlarm = true;
    			break;
    		}
    	}
    return isAlarm;
    }

    public boolean isHubPairedToSamePlace(PlaceByGateway pbg, Place loggedInPlace) {
        // Possible cases:
        // 1. The hub is not paired to anything. Return False.
        // 2. The hub is paired to a different place. Return False.
        // 3. The hub is paired to the same place. Return True.

        if(pbg != null && pbg.getPlace() != null && loggedInPlace != null) {
            // Place IDs are compared ignoring case, and the paired place must have a non-null ID.
            if(pbg.getPlace().getId().equalsIgnoreCase(loggedInPlace.getId())) {
                return true;
            }
        }

        return false;
    }

    public boolean isHubPairedToSameAccount(PlaceByGateway pbg, Place loggedInPlace) {
        // Possible cases:
        // 1. The hub is not paired to anything. Return False.
        // 2. The hub is paired to a different account. Return False.
        // 3. The hub is paired to the same account. Return True.

        if(pbg != null && pbg.getPlace() != null && loggedInPlace != null) {
            // Compares the account IDs of the two places, ignoring case, so two different places
            // under one account still match.
            if(pbg.getPlace().getAccountId().equalsIgnoreCase(loggedInPlace.getAccountId())) {
                return true;
            }
        }

        return false;
    }

    public int convertDpToPixel(Context context, int dp) {
        // Multiplies by the display density and rounds to the nearest pixel: 15 dp at density 1.5
        // gives 22.5, rounded to 23 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    public double convertTemperature(double oldTemp, boolean fromFahrenheit){
        double retVal = 0;
        if(fromFahrenheit){
            // The 5.0 keeps the ratio in floating point, since integer 5/9 would be 0. For
            // example, 212 gives 180 * 5/9 = 100.
            retVal = (oldTemp - 32) * (5.0 / 9);
        }else {
            // For example, 100 gives 180 + 32 = 212.
            retVal = (9.0 / 5) * oldTemp + 32;
        }
        return retVal;
    }

    public static double convertFromCelciusToPreferredUnits(double temp) {
        // The input is always Celsius. When the preference is not Celsius, which includes having
        // no account, the value is converted to Fahrenheit.
        boolean isCelcius = preferenceIsCelcius();
        if(!isCelcius) {
            return getInstance().convertTemperature(temp, false);
        }
        return temp;
    }




    public static boolean preferenceIsCelcius() {

        boolean isCelsius = false;
        if (WallyApplication.getAvailableAccount()!=null){
            // Requires an exact, case-sensitive "C", and having no account gives false. When an
            // account exists, its unit must be non-null.
            if(WallyApplication.getAvailableAccount().getTempUnit().equals("C")){
                isCelsius = true;
            }
        }
        return isCelsius;
    }

    public boolean isSmartPlug(Sensor sensor) {
        // Possible cases:
        // 1. sensor is null or has null hw type
        // 2. GenericSmartPlug
        // 3. SmartPlug
        // 4. Anything else

        boolean isSmartPlug = false;
        if(sensor != null && sensor.getHardwareType() != null && sensor.getHardwareType().length() != 0) {
            String hardwareType = sensor.getHardwareType();
            // Both the generic and the plain smart plug type names match, ignoring case.
            if(hardwareType.equalsIgnoreCase("GenericSmartPlug") || hardwareType.equalsIgnoreCase("SmartPlug")) {
                isSmartPlug = true;
            }
        }

        return isSmartPlug;
    }
    
    
    public boolean isWaterShutoffValve(Sensor sensor) {
        // Possible cases:
        // 1. sensor is null or has null hw type
        // 2. GenericWaterShutoffValve
        // 3. WaterShutoffValve
        // 4. Anything else
    	
        boolean isWaterShutoffValve = false;
        if(sensor != null && sensor.getHardwareType() != null && sensor.getHardwareType().length() != 0) {
            String hardwareType = sensor.getHardwareType();
            // Both the generic and the plain valve type names match, ignoring case.
            if(hardwareType.equalsIgnoreCase("GenericWaterShutoffValve") || hardwareType.equalsIgnoreCase("WaterShutoffValve")) {
                isWaterShutoffValve = true;
            }
        }

        return isWaterShutoffValve;
    }
    
    
    public boolean isMotionSensor(Sensor sensor) {
        // Possible cases:
        // 1. sensor is null or has null hw type
        // 2. GenericMotionSensor
        // 3. Anything else

        boolean isMotionSensor = false;
        if(sensor != null && sensor.getHardwareType() != null && sensor.getHardwareType().length() != 0) {
            String hardwareType = sensor.getHardwareType();
            // Only the generic motion type matches here; StateEngine checks the PIR type
            // separately.
            if(hardwareType.equalsIgnoreCase("GenericMotionSensor")) {
            	isMotionSensor = true;
            }
        }

        return isMotionSensor;
    }
    
    public boolean isSmokeDetector(Sensor sensor) {
        boolean isSmokeDetector = false;
        if(sensor != null && sensor.getHardwareType() != null && sensor.getHardwareType().length() != 0) {
            String hardwareType = sensor.getHardwareType();
            if(hardwareType.equalsIgnoreCase("SmokeDetector")) {
            	isSmokeDetector = true;
            }
        }

        return isSmokeDetector;
    }


    public boolean isWallyV1Sensor(String hardwareType) {
        if(hardwareType != null) {
            // Only WaterSensorDualRadio counts, ignoring case; getSensorVersion also maps that
            // type to V1.
            if(hardwareType.equalsIgnoreCase("WaterSensorDualRadio")) {
                return true;
            }
        }

        return false;
    }

    public static int getSensorContactValue(Sensor sensor){

        // A missing contact reading returns 0, the same value that SensorUtil shows as Closed.
        int value = 0;
        if(sensor != null && sensor.getState() != null && sensor.getState().getCONTACT() != null && sensor.getState().getCONTACT().getValue() != null){

            value = sensor.getState().getCONTACT().getValue();
        }

        return value;
    }

    public static String getSensorContactTime(Sensor sensor){

        String value = "--";
        if(sensor != null && sensor.getState() != null && sensor.getState().getCONTACT() != null && sensor.getState().getCONTACT().getAt() != null){

            // Returns the raw timestamp string without parsing it, or "--" when it is absent.
            value = sensor.getState().getCONTACT().getAt();
        }

        return value;
    }

    /**
     * Checks if the end user accepted the current EULA version.
     */
    public boolean isEulaAccepted(Context context){
    	// The stored version defaults to "0.0" when nothing has been saved, and acceptance means a
    	// case-insensitive match with the eula_version resource. Raising that resource therefore
    	// makes the check false until the new version is stored under eula_version_shown.
    	String eulaShownVersionNumber = PreferenceUtil.getInstance().getString(context, "eula_version_shown", "0.0");
		String eulaVersionToShow = context.getString(R.string.eula_version);
		
		boolean isEulaVersionConfirmed = eulaShownVersionNumber.equalsIgnoreCase(eulaVersionToShow);
		
		return isEulaVersionConfirmed;
    }

    public boolean supportsContactFeature(Sensor sensor) {

        // Possible cases:
        // 1. sensor is null or has null hw type
        // 2. GenericContactSensor
        // 3. FourInOneSensor
        // 4. Anything else

        boolean supportsContactFeature = false;
        if(sensor != null && sensor.getHardwareType() != null && sensor.getHardwareType().length() != 0) {
            String hardwareType = sensor.getHardwareType();
            // Only GenericContactSensor and FourInOneSensor qualify. This is a hardware
            // capability, separate from SensorUtil's check of the location's functional type.
            if(hardwareType.equalsIgnoreCase("GenericContactSensor") || hardwareType.equalsIgnoreCase("FourInOneSensor")) {
            	supportsContactFeature = true;
            }
        }

        return supportsContactFeature;
    }



    public boolean supportsHumidityFeature(Sensor sensor) {

        // Possible cases:
        // 1. sensor is null or has null hw type
        // 2. WaterSensor
        // 3. WaterSensorDualRadio
        // 4. FourInOneSensor
        // 5. GenericWaterSensor
        // 6. GenericTemperatureSensor
        // 7. Anything else

        boolean supportsHumidityFeature = false;
        if(sensor != null && sensor.getHardwareType() != null && sensor.getHardwareType().length() != 0) {
            String hardwareType = sensor.getHardwareType();
            // Five hardware types report humidity, matched ignoring case; an empty type is
            // rejected before matching.
            if(hardwareType.equalsIgnoreCase("WaterSensor") || hardwareType.equalsIgnoreCase("WaterSensorDualRadio")
                    || hardwareType.equalsIgnoreCase("FourInOneSensor") || hardwareType.equalsIgnoreCase("GenericWaterSensor")
                    || hardwareType.equalsIgnoreCase("GenericTemperatureSensor")) {
            	supportsHumidityFeature = true;
            }
        }

        return supportsHumidityFeature;
    }

    public boolean supportsSignalStregthCheckFeature(Sensor sensor) {
        // Possible cases:
        // 1. sensor is null or has null hw type
        // 2. WaterSensor
        // 3. WaterSensorDualRadio
        // 4. Anything else

        boolean supportsSignalStregthCheckFeature = false;
        if(sensor != null && sensor.getHardwareType() != null && sensor.getHardwareType().length() != 0) {
            String hardwareType = sensor.getHardwareType();
            // Only the two water sensor types qualify, ignoring case.
            if(hardwareType.equalsIgnoreCase("WaterSensor") || hardwareType.equalsIgnoreCase("WaterSensorDualRadio")) {
            	supportsSignalStregthCheckFeature = true;
            }
        }

        return supportsSignalStregthCheckFeature;
    }


}
