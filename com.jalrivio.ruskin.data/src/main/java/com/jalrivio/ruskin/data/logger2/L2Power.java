package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Estimates logger power usage for a L2 configuration.
 */
public class L2Power {

	/**
	 * The default nominal battery capacity.
	 */
	public static Double NOMINAL_BATTERY_CAPACITY = 2000d;

	/**
	 * The ordinals of these constants index every two-element array in PowerValue, so cap24WH must
	 * stay first and cap48WH second. A new constant needs a third element in each of those arrays.
	 */
	public enum Capacity {
		cap24WH(24d, "1 carriage (24WH)"), cap48WH(48d, "2 carriages (48WH)");
		private Double capacity;
		private String name;

		/**
		 * Create a capacity with its value and display name
		 * 
		 * @param cap
		 *            capacity value
		 * @param name
		 *            display name
		 */
		Capacity(Double cap, String name) {
			this.capacity = cap;
			this.name = name;
		}

		/**
		 * Get capacity value
		 * 
		 * @return capacity value
		 */
		public Double getCapacity() {
			return capacity;
		}

		/**
		 * Translate a Double value into a Capacity
		 * 
		 * @param value
		 *            capacity value
		 * 
		 * @return corresponding Capacity, null if none matches
		 */
		static public Capacity doubleToCapacity(Double value) {
			// Matches with Double.equals, so 24.0 finds cap24WH but a value off by rounding finds
			// nothing and gives null. A null value throws.
			for (Capacity c : Capacity.values()) {
				if (value.equals(c.capacity)) {
					return c;
				}
			}
			return null;
		}

		/**
		 * Return capacity name
		 * 
		 * @return capacity name
		 */
		public String getName() {
			return name;
		}
	};

	/**
	 * Contains power values for different configurations
	 * 
	 * 
	 */
	public enum PowerValue {

		/**
		 * Each array is {one carriage, two carriages}. The second active value is half the first
		 * in every constant, e.g. TD 1.86 and 0.93.
		 */
		TD(new Double[] { 1.86, 0.93 }), TDO(new Double[] { 1.36, 0.68 }), PAROS(
				new Double[] { 3.365526, 1.682673 }), CTD(new Double[] { 9.8,
				4.9 }), CT(new Double[] { 9.36, 4.68 }), C(new Double[] { 9.0,
				4.5 }), T(new Double[] { 1.36, 0.68 }), D(new Double[] { 1.36,
				0.68 }), DO(new Double[] { 0.86, 0.43 }), UNKNOWN(new Double[] {
				1.86, 0.93 });

		/**
		 * Current for each capacity configuration, indexed by Capacity ordinal
		 */
		private Double[] activePower;
		private Double[] sleepPower = new Double[] { 0.01055, 0.016 };
		private Double[] rs232StreamPower = new Double[] { 2.16, 1.08 };
		private Double[] rs485StreamPower = new Double[] { 2.75, 1.36 };
		private Double[] usbStreamPower = new Double[] { 0.0, 0.0 };

		PowerValue(Double[] power) {
			this.activePower = power;
		}

		/**
		 * Get the sampling current
		 * 
		 * @param powerSource
		 *            Capacity ordinal (1 or 2 carriages)
		 * @return sampling current
		 */
		Double getSampleCurrent(Integer powerSource) {
			return activePower[powerSource];
		}

		/**
		 * Get the USB streaming current
		 * 
		 * @param powerSource
		 *            Capacity ordinal (1 or 2 carriages)
		 * @return streaming current
		 */
		Double getUSBStreamPower(Integer powerSource) {
			return usbStreamPower[powerSource];
		}

		/**
		 * Get the serial streaming current
		 * 
		 * @param powerSource
		 *            Capacity ordinal (1 or 2 carriages)
		 * @return streaming current
		 */
		Double getSerialStreamPower(Integer powerSource) {
			return rs232StreamPower[powerSource];
		}

		/**
		 * Get the sleep current
		 * 
		 * @param powerSource
		 *            Capacity ordinal (1 or 2 carriages)
		 * @return sleep current
		 */
		Double getSleepCurrent(Integer powerSource) {
			return sleepPower[powerSource];
		}
	}

	/**
	 * Battery source
	 */
	public enum Source {
		INT("Internal"), EXT("External"), USB("USB");

		String name;

		/**
		 * Set power source name
		 * 
		 * @param name
		 *            new power source
		 */
		Source(String name) {
			this.name = name;
		}

		/**
		 * Get power source name
		 * 
		 * @return power source name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Translate a String value into a Source type
		 * 
		 * @param string
		 *            Source type
		 * @return Source corresponding to input string
		 */
		static public Source stringToSource(String string) {
			// Compares against the constant names ("int", "ext") ignoring case, not against the
			// display names. Any other string, including "Internal", returns USB. A null string
			// throws.
			if (string.toLowerCase().equals(INT.toString().toLowerCase())) {
				return INT;
			} else if (string.toLowerCase().equals(EXT.toString().toLowerCase())) {
				return EXT;
			} else {
				return USB;
			}
		}
	}

	private Integer sampleOnTime = 350;
	private Capacity capacity = Capacity.cap24WH;
	private PowerValue powerValue;

	/**
	 * Construct a logger power model from the logger description; default
	 * values are used when no channels are present.
	 */
	public L2Power(L2Description desc) {
		Object[] chKeys;
		String chKey;
		Integer latency;
		Integer readingTime;

		chKeys = desc.getChannels();
		// With no channels, the latency, reading time and capacity of desc are never read, and the
		// defaults are used.
		if (chKeys == null || chKeys.length == 0) {
			powerValue = PowerValue.UNKNOWN;
			capacity = Capacity.cap24WH;
			sampleOnTime = 350;
			return;
		}
		latency = desc.getLatency();
		readingTime = desc.getReadingTime();

		// Determine function of firmware
		chKey = (String) chKeys[0];
		if (chKey.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey())) {
			// ODO1/ODO2
			powerValue = PowerValue.DO;
		} else if (chKey.equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
			// WL1/WL2
			powerValue = PowerValue.D;
		} else if (chKey.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
			// PAROSCI or PAROSVAN
			powerValue = PowerValue.PAROS;
		} else if (chKey.equals(L2ChannelKeyEnum.TEMPERATURE.getKey())) {
			if (chKeys.length == 1) {
				powerValue = PowerValue.T;
			} else if (((String) chKeys[1])
					.equals(L2ChannelKeyEnum.PRESSURE.getKey())) {
				// TDP
				powerValue = PowerValue.TD;
			} else {
				powerValue = PowerValue.TDO;
			}
		} else if (chKey.equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE
				.getKey())) {
			if (chKeys.length == 1) {
				powerValue = PowerValue.C;
			} else if (chKeys.length == 2) {
				powerValue = PowerValue.CT;
			} else {
				powerValue = PowerValue.CTD;
			}
		} else {
			powerValue = PowerValue.UNKNOWN;
		}

		// A null capacity here makes getSampleCurrent and getSleepCurrent throw when they take its
		// ordinal.
		capacity = desc.getPowerCapacity();
		// For example, a latency of 100 ms plus a reading time of 250 ms gives 350 ms, the same as
		// the default. A null latency or reading time throws on unboxing.
		sampleOnTime = latency + readingTime;
	}

	/**
	 * Returns the average current consumed during a sampling interval.
	 * 
	 * @return Average current consumed during a sampling interval
	 */
	public Double getSampleCurrent() {
		// The capacity ordinal selects the element of the current arrays, so 0 means one carriage
		// and 1 means two.
		return powerValue.getSampleCurrent(capacity.ordinal());
	}

	/**
	 * Returns average current consumed during a sleep interval while logging.
	 * 
	 * @return average current consumed during a sleep interval while logging
	 */
	public Double getSleepCurrent() {
		return powerValue.getSleepCurrent(capacity.ordinal());
	}

	/**
	 * Returns on-time during a sample period
	 * 
	 * @return Duration in millisecond the logger takes to sample a set of data
	 */
	public Integer getSampleOnTime() {
		return sampleOnTime;
	}

	/**
	 * Set sampling on-time in millisecond
	 * 
	 * @param onTime
	 *            Duration in millisecond the logger takes to sample a set of
	 *            data
	 */
	void setSampleOnTime(Integer onTime) {
		sampleOnTime = onTime;
	}

	/**
	 * Returns battery capacity
	 * 
	 * @return Nominal battery capacity
	 */
	public Double getNominalBatteryCapacity() {
		return NOMINAL_BATTERY_CAPACITY;
	}

	void setCapacity(Capacity cap) {
		capacity = cap;
	}

	/**
	 * Each true flag adds one current for the present capacity, so two false flags give 0. Null
	 * flags throw when unboxed.
	 */
	public Double getStreamingPower(Boolean rs232, Boolean rs485) {
		// ignore USB for now
		Double streamPower = 0d;
		streamPower += rs232 ? powerValue.getUSBStreamPower(capacity.ordinal()) : 0d;
		streamPower += rs485 ? powerValue.getSerialStreamPower(capacity.ordinal()) : 0d;
		return streamPower;
	}

}
