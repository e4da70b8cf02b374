/*
 * Read-only action-list response made of five lists linked by numeric ids. Each Beacon points to a
 * Floor through floorID and to actions through Beacon.Action.actionID, each Floor points to a Site
 * through siteID, and each Site points to a Service through serviceID. Nothing here joins these
 * lists or builds lookup maps, and lastCheckDate stays a string.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

import java.util.List;

/**
 * GetActionListApp の応答
 */
public class GetActionListAppResponse extends BaseResponse {
	private String lastCheckDate;
	/**
	 * Beacon and Action here are the nested classes below, not the types of the same names in the
	 * application package.
	 */
	private List<Beacon> beacons;
	private List<Action> actions;
	private List<Service> services;
	private List<Site> sites;
	private List<Floor> floors;

	public String getLastCheckDate() {
		return lastCheckDate;
	}

	public List<Beacon> getBeacons() {
		return beacons;
	}

	public List<Action> getActions() {
		return actions;
	}

	public List<Service> getServices() {
		return services;
	}

	public List<Site> getSites() {
		return sites;
	}

	public List<Floor> getFloors() {
		return floors;
	}

	public static class Beacon {
		private int beaconID;
		private String uuid;
		private String major;
		private String minor;
		private int floorID;
		private List<Action> actions;

		public int getBeaconID() {
			return beaconID;
		}

		public String getUuid() {
			return uuid;
		}

		public String getMajor() {
			return major;
		}

		public String getMinor() {
			return minor;
		}

		public int getFloorID() {
			return floorID;
		}

		public List<Action> getActions() {
			return actions;
		}

		/** ビーコンに紐づくアクション */
		public static class Action {
			/**
			 * Only a reference by id; the full record is the top-level Action with the same
			 * actionID.
			 */
			private int actionID;

			public int getActionID() {
				return actionID;
			}
		}
	}

	public static class Action {
		private String name;
		private int actionID;
		private String triggerTiming;
		private String triggerDistance;
		/**
		 * Stored as received; this class never compares or recomputes it.
		 */
		private String actionDetailHash;
		private String triggerCondition;

		public String getName() {
			return name;
		}

		public int getActionID() {
			return actionID;
		}

		public String getTriggerTiming() {
			return triggerTiming;
		}

		public String getTriggerDistance() {
			return triggerDistance;
		}

		public String getActionDetailHash() {
			return actionDetailHash;
		}

		public String getTriggerCondition() {
			return triggerCondition;
		}
	}

	public static class Service {
		private int serviceID;
		private String name;

		public int getServiceID() {
			return serviceID;
		}

		public String getName() {
			return name;
		}
	}

	public static class Site {
		private int siteID;
		private String name;
		private String address;
		/**
		 * Coordinates are strings as received, unlike the int id fields.
		 */
		private String latitude;
		private String longitude;
		private int serviceID;

		public int getSiteID() {
			return siteID;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public int getServiceID() {
			return serviceID;
		}
	}

	public static class Floor {
		private int floorID;
		private String name;
		private int siteID;

		public int getFloorID() {
			return floorID;
		}

		public String getName() {
			return name;
		}

		public int getSiteID() {
			return siteID;
		}
	}
}
