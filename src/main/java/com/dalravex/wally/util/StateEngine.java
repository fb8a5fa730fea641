/*
 * Reduces lists of hubs, contacts, sensors and planned locations to integer codes from the nested
 * PropertyState class, used through a single shared instance. The overall property state checks
 * conditions in a fixed order and returns the first one that applies, while the hub, contact and
 * sensor methods each check a single list. The intruder check asks SensorUtil and WallyUtil
 * whether any sensor can detect entry.
 */
package com.dalravex.wally.util;

import com.dalravex.wally.model.Contact;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.Sensor;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Derives property, hub, contact and sensor states from the given lists.
 */
public class StateEngine {
	
	/**
	 * Created eagerly when the class loads; with the constructor private, getInstance is the only
	 * way to reach it.
	 */
	private static StateEngine ourInstance = new StateEngine();
	private StateEngine() {
		
	}

	/**
	 * Returns the first condition found in a fixed priority: no hub, any hub offline, no sensors,
	 * no contacts, then planned locations present. Only when none of these applies is the property
	 * in good state, so an offline hub masks every later condition.
	 */
	public int getPropertyAlertState(Place place, List<Gateway> gateways, List<Contact> contacts, List<Sensor> sensors, List<Location> plannedLocations) {
		
		if(gateways == null || gateways.size() == 0){
			return PropertyState.HUB_NOT_INSTALLED;
		}

		Iterator<Gateway> iterator = gateways.iterator();
		while(iterator.hasNext()){
			Gateway gateway = iterator.next();
			if(gateway.getOffline()){
				return PropertyState.HUB_DISCONNECTED; 	// Hub has been disconnected.
			}
		}

		if(sensors == null || sensors.size() == 0){
			return PropertyState.SENSORS_NOT_INSTALLED;
		}
		
		if(contacts == null || contacts.size() == 0){
			return PropertyState.CONTATCS_NOT_ADDED;
		}

		if(plannedLocations != null && plannedLocations.size() > 0){
			return PropertyState.PLANNED_LOCATIONS_AVAILABLE;
		}

		return PropertyState.PROPERTY_IN_GOOD_STATE;
	}
	
	public int getHubState(List<Gateway> gateways){
		
		if(gateways == null || gateways.size() == 0){
			return PropertyState.HUB_NOT_INSTALLED;
		}
		
		for(Gateway gateway : gateways){
			if(gateway.getOffline()){
				return PropertyState.HUB_DISCONNECTED;
			}
		}
		
		return PropertyState.HUB_CONNECTED;
	}
	
	public int getContactsState(List<Contact> contacts){
		if(contacts == null || contacts.size() == 0){
			return PropertyState.CONTATCS_NOT_ADDED;
		}
		return PropertyState.CONTATCS_ADDED;
	}
	
	public int getSensorsState(Vector<Sensor> sensors){
		
		if(sensors == null || sensors.size() == 0){
			return PropertyState.SENSORS_NOT_INSTALLED;
		}
		
		return PropertyState.SENSORS_INSTALLED;
	}
	

	/**
	 * True when any sensor can raise an intruder alarm: a motion sensor (generic or PIR), or a
	 * sensor whose location uses it as an open/closed (contact) sensor.
	 */
	public boolean intruderAlarmable(Vector<Sensor> sensorsList) {
		
		// A null list, or one with no qualifying sensor, gives false; the loop returns as soon as
		// one sensor matches.
		if (sensorsList != null) {
			for (Sensor sensor : sensorsList) {
				if (SensorUtil.isContactFunctionalityEnabled(sensor) || WallyUtil.getInstance().isMotionSensor(sensor)
						|| Constants.TYPE_HARDWARE.PIR_MOTION_SENSOR.equalsIgnoreCase(sensor.getHardwareType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Distinct integer codes shared by all the state methods. Codes 1 to 6 come from
	 * getPropertyAlertState, while the single-list methods also use 7, 8 and 9 for their positive
	 * outcomes.
	 */
	public static class PropertyState
	{
		
		
		public static final int HUB_NOT_INSTALLED = 1;
		public static final int SENSORS_NOT_INSTALLED = 2;
		public static final int CONTATCS_NOT_ADDED = 3;
		public static final int PLANNED_LOCATIONS_AVAILABLE = 4;
		public static final int HUB_DISCONNECTED = 5;
		public static final int PROPERTY_IN_GOOD_STATE = 6;
		public static final int HUB_CONNECTED = 7;
		public static final int CONTATCS_ADDED = 8;
		public static final int SENSORS_INSTALLED = 9;
	}
	
	public static StateEngine getInstance() {
		return ourInstance;
	}
}
