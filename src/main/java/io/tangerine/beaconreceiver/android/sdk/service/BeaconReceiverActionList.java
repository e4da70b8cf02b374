package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * A list of various action list information
 */
public class BeaconReceiverActionList {

	/**
	 * Beacon information of the action
	 */
	public static class Beacon {
		/** Floor ID to which the beacon belongs */
		public int floorId;
		/** Beacon ID */
		public int beaconId;
		/** UUID of the beacon (in about the format 8-4-4-4-12) */
		public String uuid;
		/** Major number of beacons */
		public int major;
		/** Minor number of beacons */
		public int minor;
		/** Link destination action ID list */
		public int[] actionIds;
	}

	/**
	 * Action information
	 */
	public static class Action {
		/** Name */
		public String name;
		/** Action ID */
		public int actionID;
		/**
		 * Timing to execute the action<br>
		 * area-in: The sensor entered the virtual beacon area
		 * area-out: The sensor exited the virtual area
		 */
		public String triggerTiming;
		/** Beacon range */
		public String triggerDistance;
		/** Message */
		public String actionDetailHash;
		/** Trigger Condition(string of JSON format) */
		public String triggerCondition;
	}
	
	/**
	 * Service information
	 */
	public static class Service {
		/** Field name */
		public String name;
		/** Field ID */
		public int serviceID;
	}
	
	/**
	 * Site information
	 */
	public static class Site {
		/** Site name */
		public String name;
		/** Address */
		public String address;
		/** Site ID */
		public int siteID;
		/** Field ID to which the site belongs */
		public int serviceID;
		/** Latitude */
		public String latitude;
		/** Longitude */
		public String longitude;
	}
	
	/**
	 * Facility information
	 */
	public static class Floor {
		/** Facility name */
		public String name;
		/** Facility ID */
		public int floorID;
		/** Site ID to which the site belongs */
		public int siteID;
	}

	/** Date for generating the list */
	public String lastCheckDate;
	/** Beacon list */
	public Beacon[] beacons;
	/** Action */
	public Action[] actions;
	/** Site list */
	public Site[] sites;
	/** Facility list */
	public Floor[] floors;
	/** Service list */
	public Service[] services;
}
