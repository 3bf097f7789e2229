/*
 * Samples system and process counters through native calls and turns them into rates and
 * percentages. Each getter compares the new sample with the one kept from the previous call, so
 * results cover the interval between calls and the first call has no real baseline. Results go
 * into static objects that are reused, so a returned object changes on the next call. Only the
 * network getter is synchronized.
 */
package com.soldario.aiSystemWidget.Helpers;

import com.soldario.aiSystemWidget.R;

@SuppressWarnings( { "ResultOfMethodCallIgnored" })
public class ProcHelper {
	public final static class ProcessInfoDescriptor {
		public int pid;
		public int cpuLoad;
		public long vmSize;
		public long rss;
		public ProcessStateDescriptor state;
	}

	public final static class ProcessStateDescriptor {
		public final String state;
		public final int resID;

		/**
		 * Looks up the one-letter state in states and takes the resource id at the same index. An
		 * unknown letter leaves resID at 0.
		 */
		public ProcessStateDescriptor(final String state) {
			int newId = 0;
			for (int i = 0; i < states.length; i++) {
				if (state.equals(states[i])) {
					if (stateIDs.length > i) {
						newId = stateIDs[i];
					}
					break;
				}
			}
			this.state = state;
			this.resID = newId;
		}

		private final static int[] stateIDs = {
			R.string.process_state_R, //
			R.string.process_state_S, //
			R.string.process_state_D, //
			R.string.process_state_Z, //
			R.string.process_state_T, //
			R.string.process_state_W, //
		};
		private final static String[] states = { "R", "S", "D", "Z", "T", "W", };
	}

	public final static class NetworkInfo {
		public long bytesReceived;
		public long bytesTransfered;
		public long receiveSpeed;
		public long transmitSpeed;
	}

	// ******************************************************************************************************************
	// Native interface
	// ******************************************************************************************************************

	native private static void fillNetworkUsage(final long[] outData);

	native private static void fillCpuTimings(final long[] cpuStat);

	// getProcessState reads slots 0 and 1 as busy time, 2 as idle time, 3 as virtual size, 4 as
	// resident size and 5 as the state letter code, and treats null as no data.
	native private static long[] getProcessInfo(final int pid);

	native public static int getBatteryCapacity();

	// ******************************************************************************************************************
	// Implementation
	// ******************************************************************************************************************

	private final static ProcessInfoDescriptor s_processDesc = new ProcessInfoDescriptor();
	private final static Timings s_currentCpuTimings = new Timings();
	private final static Timings s_currentProcessTimings = new Timings();
	// Slot 0 holds the received byte total and slot 1 the transmitted total.
	private final static long[] s_networkTrafficCache = new long[2];
	// 0..2 - busy times; 3 - idle time
	private final static long[] s_cpuUsageCache = new long[4];
	private final static NetworkInfo s_networkInfo = new NetworkInfo();
	// True until the first network sample, which stores the totals without computing speeds.
	private static boolean s_firstRun = true;
	private static long s_currentTime;

	private static final int SECOND = 1000;

	synchronized public static NetworkInfo getNetworkStatictics() {
		final long[] networkCache = s_networkTrafficCache;
		final NetworkInfo networkInfo = s_networkInfo;

		fillNetworkUsage(networkCache);
		final long now = System.currentTimeMillis();

		// fill data

		if (s_firstRun) {
			// The first call only records the totals, so both speeds stay 0 until the next call.
			networkInfo.bytesReceived = networkCache[0];
			networkInfo.bytesTransfered = networkCache[1];
			s_firstRun = false;
		} else {
			final long diffMillis = Math.abs(now - s_currentTime);
			// A zero interval keeps the previous speed instead of dividing by zero.
			if (0 != diffMillis) {
				// The shift binds more loosely than * and /, so the speed is (1000 * bytes / ms)
				// << 3, which is bytes per second times eight. For 5000 bytes over 500 ms this
				// gives 10000, then 80000.
				networkInfo.receiveSpeed = (SECOND * Math.abs(networkCache[0] - networkInfo.bytesReceived)
						/ diffMillis << 3);
			}
			networkInfo.bytesReceived = networkCache[0];
			if (0 != diffMillis) {
				networkInfo.transmitSpeed = (SECOND * Math.abs(networkCache[1] - networkInfo.bytesTransfered)
						/ diffMillis << 3);
			}
			networkInfo.bytesTransfered = networkCache[1];
		}
		s_currentTime = now;

		return networkInfo;
	}

	public static byte getMemoryUsage() {
		final Runtime runtime = Runtime.getRuntime();
		// Gives the percentage of the JVM heap currently allocated that is in use: 25 MB free of
		// 100 MB gives 75.
		return (byte) (100 - runtime.freeMemory() * 100 / runtime.totalMemory());
	}

	public static byte getCPUUsage() {
		final long[] cpuTimings = s_cpuUsageCache;

		fillCpuTimings(cpuTimings);
		final long busyTime = cpuTimings[0] + cpuTimings[1] + cpuTimings[2];
		final long idleTime = cpuTimings[3];

		final Timings currTimings = s_currentCpuTimings;
		// Works from the change since the previous call. Busy 100 and idle 300, then busy 150 and
		// idle 350, give a total change of 100 and a busy change of 50, so 50 percent. If the
		// counters have not moved, the result is 0.
		final long totalDelta = Math.abs((busyTime + idleTime) - currTimings.busyTime - currTimings.idleTime);
		final long valueTime = Math.abs(busyTime - currTimings.busyTime);
		currTimings.busyTime = busyTime;
		currTimings.idleTime = idleTime;
		return totalDelta == 0 ? 0 : (byte) (100.0F * valueTime / totalDelta);
	}

	public static ProcessInfoDescriptor getProcessState(final int pid) {
		final long[] values = getProcessInfo(pid);
		if (values == null) {
			// With no data, cpuLoad gets the Integer.MAX_VALUE marker and pid is cleared, while
			// state and the sizes keep their earlier values.
			s_processDesc.cpuLoad = Integer.MAX_VALUE;
			s_processDesc.pid = 0;
		} else {
			s_processDesc.state = new ProcessStateDescriptor(new String(new byte[] { (byte) values[5] }));
			s_processDesc.vmSize = values[3];
			s_processDesc.rss = values[4];

			// One Timings pair serves every pid, so the change only means something when the same
			// pid was asked for on the previous call.
			final Timings currTimings = s_currentProcessTimings;
			final long busyTime = values[0] + values[1];
			final long idleTime = values[2];
			final long totalDelta = Math.abs((busyTime + idleTime) - currTimings.busyTime - currTimings.idleTime);
			final long valueTime = Math.abs(busyTime - currTimings.busyTime);
			currTimings.busyTime = busyTime;
			currTimings.idleTime = idleTime;

			// A different pid or an empty interval gives Integer.MAX_VALUE, so the first sample
			// for a pid never shows a load.
			if (s_processDesc.pid != pid || totalDelta == 0) {
				s_processDesc.pid = pid;
				s_processDesc.cpuLoad = Integer.MAX_VALUE;
			} else {
				s_processDesc.cpuLoad = (int) (100 * valueTime / totalDelta);
			}
		}
		return s_processDesc;
	}

	private final static class Timings {
		long busyTime;
		long idleTime;
	}
}
