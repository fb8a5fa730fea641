/*
 * Builds short display texts from sensor and thermostat readings: temperature in the account's
 * preferred unit, humidity as a percentage, and a contact reading as Open or Closed. The public
 * label methods pull the optional values out of the model and pass them to private builders. Those
 * builders format each value through a helper whose boolean flag decides whether a missing value
 * becomes "--" or null. The thermostat label always shows both parts with a gray divider, while
 * the sensor label joins only the values present and colors each one orange. Separate helpers
 * describe how long the contact state has held and whether contact features or thresholds are on.
 */
package com.dalravex.wally.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.crashlytics.android.Crashlytics;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.model.State;
import com.dalravex.wally.model.Thermostat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SensorUtil {
	
	// checks if the sensor's location is set up for contact functionality
	public static boolean isContactFunctionalityEnabled(Sensor sensor)
	{
		boolean result = false;
		
		// The sensor must be non-null. A missing location or functional type leaves the result
		// false, and the match on CONTACT ignores case.
		Location location = sensor.getLocation();
		if(location != null && location.getFunctionalType() != null)
		{
			
			String functionalType = location.getFunctionalType();
			if(functionalType.equalsIgnoreCase("CONTACT"))
			{
				
				result = true;				
			}
		}
		
		return result;
	}

	
	
	/**
	 * Arrange the temperature, humidity and contact values according to preference.
	 * 
	 * @param sensor
	 * @param context
	 * @return
	 */
	public static Spannable getValuesLabelSpannable(Sensor sensor, Context context){
		// Each value stays null unless both its reading object and its value exist. Contact is
		// read only when the location is set up for contact, so other sensors show just
		// temperature and humidity. A null sensor or state passes all nulls on, which yields an
		// empty label.
		Double temp=null, rh=null;
		Integer contact=null;
		if (sensor != null &&sensor.getState()!=null){
			State state=sensor.getState();
			if (state.getTEMP()!=null && state.getTEMP().getValue()!=null){
				temp=state.getTEMP().getValue().doubleValue();
			}
			if (state.getRH()!=null && state.getRH().getValue()!=null){
				rh=state.getRH().getValue().doubleValue();
			}			
			if (isContactFunctionalityEnabled(sensor) && state.getCONTACT() != null && state.getCONTACT().getValue() != null){
				contact=state.getCONTACT().getValue();
			}
		}
		return getValuesLabelSpannable(temp, rh,contact, context);
	}

	/**
	 * Arrange the temperature, humidity values according to preference. no need of contact with thermostat.
	 * 
	 * @param thermostat
	 * @param context
	 * @return
	 */
	public static Spannable getValuesLabelSpannable(Thermostat thermostat, Context context){
		// Thermostat readings are already doubles. A null thermostat passes two nulls, so the
		// label becomes "-- / --".
		Double temp=null, rh=null;	
		
		if (thermostat != null){
			if (thermostat.getAmbientTemperature()!=null){
				temp=thermostat.getAmbientTemperature();
			}
			if (thermostat.getHumidity()!=null){
				rh=thermostat.getHumidity();
			}			
			
		}
		return getValuesLabelSpannable(temp, rh,context);
	}
	
	/**
	 * Arrange the temperature, humidity values according to preference.
	 * 
	 * @param temp
	 * @param rh
	 * @param context
	 * @return
	 */
	private static Spannable getValuesLabelSpannable(Double temp, Double rh, Context context){
		String divider = " / ";
		// Passing false makes a missing value render as "--", so this label always has both parts
		// and exactly one divider; for example, temp null and rh 40.6 give "-- / 40%".
		String tshowTemp=getTemperatureString(temp, false);
		String tshowRh=getRhString(rh, false);
		
		String tempRhString = StringUtils.join(new String[] { tshowTemp , divider ,tshowRh });
		Spannable tempRhSpan = new SpannableString(tempRhString);
		try{

			//Set the span for divider.
			int indexOfDivider = tempRhString.indexOf("/");
			// Only the slash character is grayed: in "-- / 40%" it sits at index 3, so the span
			// covers 3 to 4. A missing context or a resource error is caught and logged, and the
			// text is returned uncolored.
			tempRhSpan.setSpan(
					new ForegroundColorSpan(
							context.getResources().getColor(R.color.gray)), indexOfDivider, indexOfDivider +1 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}catch(Throwable e){
			Crashlytics.logException(e);
		}
		
		return tempRhSpan;
	}
	
	
	/**
	 * Joins the available temperature, humidity and contact values, highlighting each value.
	 * 
	 * @param temp
	 * @param rh
	 * @param contact
	 * @param context
	 * @return
	 */
	private static Spannable getValuesLabelSpannable(Double temp, Double rh, Integer contact, Context context){
		String divider = " / ";
		
		// Passing true yields null for missing values, so the builder below skips them and adds a
		// divider only between values that are present; for example, temp 22.4, rh null and
		// contact 1 give "22°C / Open".
		String tempString = getTemperatureString(temp, true);
		String rhString = getRhString(rh, true);
		String contactString = getContactString(contact,true);
		
		
		
		StringBuilder sbValue = new StringBuilder();
		
		if (tempString!=null){
			sbValue.append(tempString);
		}
		
		if (rhString != null){
			if (sbValue.length() > 0){
    			sbValue.append(divider);
    		}
			sbValue.append(rhString);
		}
		
		if (contact!=null){
			if (sbValue.length() >0){
				sbValue.append(divider);
			}
			sbValue.append(contactString);
		}
		
		Spannable resultSpannableString = null;
		if (sbValue.length() == 0){
			resultSpannableString = new SpannableString("");
		} else {
			String valuesString = sbValue.toString();
			// StringTokenizer treats each character of the divider, the space and the slash, as a
			// separate delimiter. The tokens are therefore the value texts themselves, and the
			// divider characters never get the orange span.
			StringTokenizer tokenizer = new StringTokenizer(valuesString, divider);
			resultSpannableString = new SpannableString(valuesString);
			try{
				// Set span for values
				while (tokenizer.hasMoreTokens()){
					String token = tokenizer.nextToken();
					// indexOf finds the token's first occurrence in the joined string. In "22°C /
					// Open" the token "Open" starts at 7, so its span covers 7 to 11.
					int index = valuesString.indexOf(token);
				
					resultSpannableString.setSpan(
							new ForegroundColorSpan(
									context.getResources().getColor(R.color.orange)), index, index + token.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
			}catch(Throwable e){
				Crashlytics.logException(e);
			}
			
		}
		return resultSpannableString;
	}
	
	
	
	/**
	 * With empty false a missing temperature renders as "--"; with true it returns null. The unit
	 * comes from the available account and defaults to C, and any unit other than C is shown as F.
	 * Celsius is truncated by intValue while Fahrenheit is rounded: 21.7 gives "21°C", or 71.06
	 * rounded to "71°F".
	 */
	private static String getTemperatureString(Double temp,boolean empty){
		String tshowTemp=null;
		if (!empty){
			tshowTemp = "--";
		}
		
		if (temp!=null){
			String temp_unit = "C";
			if (WallyApplication.getAvailableAccount() != null) {
				temp_unit = WallyApplication.getAvailableAccount().getTempUnit();
			}
			tshowTemp = String.format("%d°%s", temp_unit.equalsIgnoreCase("C")?(temp.intValue()):((int)Math.round(convertTempToFahrenheit(temp.doubleValue()))),(temp_unit.equalsIgnoreCase("C") ? "C": "F"));
		}
		
		return tshowTemp;
	}
	
	
	/**
	 * Uses the same empty-flag convention as the temperature. Humidity is truncated to an integer
	 * and joined with a percent sign, so 45.8 becomes "45%".
	 */
	private static String getRhString(Double rh, boolean empty){
		String tshowRh=null;
		if (!empty){
			tshowRh = "--";
		}
		if (rh != null){
			tshowRh=StringUtils.join(new Serializable[ ]{  Integer.valueOf(rh.intValue()), Character.valueOf('%')  } );
		}
		return tshowRh;
	}
	
	
	/**
	 * A contact value of 0 means Closed and any other value means Open. A missing value gives null
	 * or "--", depending on the empty flag.
	 */
	private static String getContactString(Integer contact, boolean empty){
		String contactString = null;
		if (!empty){
			contactString = "--";
		}
		
		if (contact!=null){
			if (contact.intValue()==0){
				contactString = "Closed";
			}
			else{
				contactString = "Open";
			}
		}
		return contactString; 
	}
	
	/**
	 * For example, 20 gives 9 * 20 / 5 = 36, plus 32 = 68.
	 */
	private static double convertTempToFahrenheit(double celsius) {
		return (9 * celsius) / 5 + 32;
	}
	
	/**
	 * Colors the whole text with one span. A null or empty span is left untouched.
	 */
	public static void setSpannableColor(Spannable span, int color){
		if (span != null && span.length() > 0){
			span.setSpan(new ForegroundColorSpan(color), 
					0,
					span.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
	}
	
	/**
	 * A missing contact reading reports "Open" rather than "--". The initial "--" is returned only
	 * when an exception, such as one from a null sensor, is caught and logged.
	 */
	public static String getSensorContactValueString(Sensor sensor){
		String sensorValue = "--";
		try{
    		if(sensor.getState() != null  && sensor.getState().getCONTACT() != null && sensor.getState().getCONTACT().getValue() != null){
    			if(sensor.getState().getCONTACT().getValue() == 0){
    				sensorValue = "Closed";
    			}else{
    				sensorValue = "Open";
    			}
    		}else{
    			sensorValue = "Open";
    		}
    	}catch(Exception e){
    		Crashlytics.logException(e);
    	}finally{
    		return sensorValue;
    	}
	}
	
	/**
	 * Parses the contact reading's timestamp as UTC with millisecond precision and turns the time
	 * elapsed since then into a phrase. Each unit is derived by whole division from the one
	 * before, and the first bucket that fits wins: 5400 seconds gives 90 minutes, then 1 hour, so
	 * the result is "for 1 hours". A missing timestamp leaves the empty string, and a parse
	 * failure or null sensor is caught and logged with the same result.
	 */
	public static String getSensorContactValueSinceString(Sensor sensor){
		String sensorInstance = "";
		try{
    		if(sensor.getState() != null && sensor.getState().getCONTACT() != null && sensor.getState().getCONTACT().getAt() != null && sensor.getState().getCONTACT().getAt().length() > 0){
    			String contactValueInstance = sensor.getState().getCONTACT().getAt();
    			
    			SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    			timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    			
    			long date = (timeFormatter.parse(contactValueInstance)).getTime();
                                                
                long millis = ((Calendar.getInstance(Locale.US).getTimeInMillis()) - date);   
                int seconds = (int) (millis / 1000);                                                
                int minutes = seconds / 60;     
                int hours = minutes / 60;
                int days = hours / 24;
                int weeks = days / 7;
                
                if(seconds < 59){                                                        
                    sensorInstance = StringUtils.join(new Serializable[ ]{  "for ", Integer.valueOf(seconds) ," seconds" } );
                }else if(minutes < 59){
                	sensorInstance = StringUtils.join(new Serializable[ ]{  "for ", Integer.valueOf(minutes) ," mins" } );
                }else if(hours < 24){
                	sensorInstance = StringUtils.join(new Serializable[ ]{  "for ", Integer.valueOf(hours) ," hours" } );
                }else if(days < 7){
                	sensorInstance = StringUtils.join(new Serializable[ ]{  "for ", Integer.valueOf(days) ," days" } );
                }else if(weeks < 4){
                	sensorInstance = StringUtils.join(new Serializable[ ]{  "for ", Integer.valueOf(weeks) ," weeks" } );
                }else{
                	// Reached at 28 days or more, since weeks is then at least 4.
                	sensorInstance = StringUtils.join(new String[] { "for over a month" });
                }
    		}
    	}catch(Exception e){
    		Crashlytics.logException(e);
    	}
		return sensorInstance;
	}
	

    public static boolean isContactThresholdEnabled(Sensor sensor){
        boolean isEnabled = false;
        // getEnabled is unboxed only after its null check, so a missing flag at any level counts
        // as disabled.
        if(sensor != null && sensor.getContactThresholds() != null && sensor.getContactThresholds().getCONN() != null && sensor.getContactThresholds().getCONN().getEnabled() != null && sensor.getContactThresholds().getCONN().getEnabled()){
            isEnabled = true;
        }
        
        return isEnabled;   
  }
}
