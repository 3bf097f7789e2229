/*
 * Native readers behind Helpers/ProcHelper, Helpers/Converters and SystemInformation/Battery.
 * They read the kernel's /proc files and the battery files under /sys/class/power_supply.
 */

#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define POWER_SUPPLY_DIR "/sys/class/power_supply"

/* ========================================================================================== */
/* Helpers                                                                                    */
/* ========================================================================================== */

/*
 * Reads the first line of a file into buf without its line end. Returns 0 when the file cannot be
 * read.
 */
static int read_line(const char *path, char *buf, size_t size)
{
	FILE *f = fopen(path, "r");
	if (f == NULL) {
		return 0;
	}
	const int ok = fgets(buf, (int) size, f) != NULL;
	fclose(f);
	if (ok) {
		buf[strcspn(buf, "\n")] = '\0';
	}
	return ok;
}

/*
 * Finds the power supply whose "type" file holds the given type ("Battery", "Mains", "USB") and
 * reads its file "name" into buf. Returns 0 when there is no such supply or file.
 */
static int read_supply_value(const char *type, const char *name, char *buf, size_t size)
{
	DIR *dir = opendir(POWER_SUPPLY_DIR);
	if (dir == NULL) {
		return 0;
	}
	char path[512];
	char value[64];
	int found = 0;
	struct dirent *entry;
	while (!found && (entry = readdir(dir)) != NULL) {
		if (entry->d_name[0] == '.') {
			continue;
		}
		snprintf(path, sizeof(path), "%s/%s/type", POWER_SUPPLY_DIR, entry->d_name);
		if (read_line(path, value, sizeof(value)) && strcmp(value, type) == 0) {
			snprintf(path, sizeof(path), "%s/%s/%s", POWER_SUPPLY_DIR, entry->d_name, name);
			found = read_line(path, buf, size);
		}
	}
	closedir(dir);
	return found;
}

/* Reads a whole number from the battery's file, or gives fallback when there is none. */
static long read_battery_long(const char *name, long fallback)
{
	char buf[64];
	return read_supply_value("Battery", name, buf, sizeof(buf)) ? atol(buf) : fallback;
}

/* 1 or 0 from the "online" file of the first supply of the type; -1 when there is none. */
static jint read_online(const char *type)
{
	char buf[16];
	return read_supply_value(type, "online", buf, sizeof(buf)) ? (atoi(buf) != 0) : -1;
}

/*
 * Stores the first four numbers of /proc/stat's "cpu" line in out (user, nice, system, idle), and
 * gives the sum of all its numbers. Returns -1 when the line cannot be read.
 */
static long long read_cpu_line(long long out[4])
{
	char line[512];
	if (!read_line("/proc/stat", line, sizeof(line)) || strncmp(line, "cpu ", 4) != 0) {
		return -1;
	}
	long long total = 0;
	int i = 0;
	char *p = line + 4;
	char *end;
	for (;;) {
		const long long value = strtoll(p, &end, 10);
		if (end == p) {
			break;
		}
		if (i < 4) {
			out[i] = value;
		}
		i++;
		total += value;
		p = end;
	}
	return i < 4 ? -1 : total;
}

/* ========================================================================================== */
/* Helpers/ProcHelper                                                                         */
/* ========================================================================================== */

/* outData[0]: bytes received, outData[1]: bytes sent, summed over every interface in /proc/net/dev. */
JNIEXPORT void JNICALL Java_com_soldario_aiSystemWidget_Helpers_ProcHelper_fillNetworkUsage(JNIEnv *env,
		jclass clazz, jlongArray outData)
{
	jlong values[2] = { 0, 0 };
	FILE *f = fopen("/proc/net/dev", "r");
	if (f != NULL) {
		char line[512];
		while (fgets(line, sizeof(line), f) != NULL) {
			/* The two header lines have no colon after an interface name. */
			char *colon = strchr(line, ':');
			unsigned long long rx, tx;
			if (colon != NULL
					&& sscanf(colon + 1, "%llu %*u %*u %*u %*u %*u %*u %*u %llu", &rx, &tx) == 2) {
				values[0] += (jlong) rx;
				values[1] += (jlong) tx;
			}
		}
		fclose(f);
	}
	(*env)->SetLongArrayRegion(env, outData, 0, 2, values);
}

/* cpuStat[0..2]: user, nice and system time; cpuStat[3]: idle time, all from /proc/stat. */
JNIEXPORT void JNICALL Java_com_soldario_aiSystemWidget_Helpers_ProcHelper_fillCpuTimings(JNIEnv *env,
		jclass clazz, jlongArray cpuStat)
{
	long long timings[4] = { 0, 0, 0, 0 };
	jlong values[4] = { 0, 0, 0, 0 };
	if (read_cpu_line(timings) >= 0) {
		for (int i = 0; i < 4; i++) {
			values[i] = (jlong) timings[i];
		}
	}
	(*env)->SetLongArrayRegion(env, cpuStat, 0, 4, values);
}

/*
 * From /proc/PID/stat: [0] user time, [1] system time, [2] the rest of all CPU time since boot
 * (the time the CPUs did not spend on this process), [3] virtual size in bytes, [4] resident size
 * in bytes, [5] the state letter. Null when the process is gone.
 */
JNIEXPORT jlongArray JNICALL Java_com_soldario_aiSystemWidget_Helpers_ProcHelper_getProcessInfo(JNIEnv *env,
		jclass clazz, jint pid)
{
	char path[64];
	char line[1024];
	snprintf(path, sizeof(path), "/proc/%d/stat", (int) pid);
	if (!read_line(path, line, sizeof(line))) {
		return NULL;
	}

	/* The command name sits in parentheses and may itself hold spaces or parentheses. */
	const char *p = strrchr(line, ')');
	char state;
	unsigned long long utime, stime, vsize;
	long long rss;
	if (p == NULL
			|| sscanf(p + 1, " %c %*s %*s %*s %*s %*s %*s %*s %*s %*s %*s %llu %llu %*s %*s %*s %*s %*s %*s %*s %llu %lld",
					&state, &utime, &stime, &vsize, &rss) != 5) {
		return NULL;
	}

	long long cpu[4];
	const long long total = read_cpu_line(cpu);
	const long long busy = (long long) (utime + stime);

	jlong values[6];
	values[0] = (jlong) utime;
	values[1] = (jlong) stime;
	values[2] = (jlong) (total > busy ? total - busy : 0);
	values[3] = (jlong) vsize;
	values[4] = (jlong) (rss * sysconf(_SC_PAGESIZE));
	values[5] = (jlong) state;

	jlongArray result = (*env)->NewLongArray(env, 6);
	if (result != NULL) {
		(*env)->SetLongArrayRegion(env, result, 0, 6, values);
	}
	return result;
}

/* The battery's charge in percent; 0 when there is no battery. */
JNIEXPORT jint JNICALL Java_com_soldario_aiSystemWidget_Helpers_ProcHelper_getBatteryCapacity(JNIEnv *env,
		jclass clazz)
{
	return (jint) read_battery_long("capacity", 0);
}

/* ========================================================================================== */
/* Helpers/Converters                                                                         */
/* ========================================================================================== */

/*
 * The value rounded half up to as many digits after the point as the prefix power (1 for K, 2 for
 * M, ...), printed without trailing zeros but with at least one digit after the point:
 * (2.0, 1) gives "2.0", (1.5, 2) gives "1.5", (1.23456, 2) gives "1.23".
 */
JNIEXPORT jstring JNICALL Java_com_soldario_aiSystemWidget_Helpers_Converters_doubleToString(JNIEnv *env,
		jclass clazz, jdouble value, jint power)
{
	const int digits = power > 0 ? (int) power : 0;
	double multiplier = 1;
	for (int i = 0; i < digits; i++) {
		multiplier *= 10;
	}
	const double scaled = multiplier * value + 0.5;
	long long whole = (long long) scaled;
	if (whole > scaled) {
		whole--;
	}
	const double rounded = whole / multiplier;

	char buf[64];
	snprintf(buf, sizeof(buf) - 2, "%.*f", digits, rounded);
	char *point = strchr(buf, '.');
	if (point == NULL) {
		strcat(buf, ".0");
	} else {
		char *last = buf + strlen(buf) - 1;
		while (last > point + 1 && *last == '0') {
			*last-- = '\0';
		}
	}
	return (*env)->NewStringUTF(env, buf);
}

/* ========================================================================================== */
/* SystemInformation/Battery                                                                  */
/* ========================================================================================== */

JNIEXPORT jint JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getBatteryCapacity(JNIEnv *env,
		jobject thiz)
{
	return (jint) read_battery_long("capacity", 0);
}

/* U(nknown), C(harging), D(ischarging), N(ot charging) or F(ull); 'U' when there is no battery. */
JNIEXPORT jchar JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getBatteryStatus(JNIEnv *env,
		jobject thiz)
{
	char buf[64];
	if (!read_supply_value("Battery", "status", buf, sizeof(buf)) || buf[0] == '\0') {
		return 'U';
	}
	return (jchar) buf[0];
}

/*
 * U(nknown), G(ood), O(verheat), D(ead), V (over voltage) or F (unspecified failure); other
 * states give their first letter, and no battery gives 'U'.
 */
JNIEXPORT jchar JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getBatteryHealth(JNIEnv *env,
		jobject thiz)
{
	char buf[64];
	if (!read_supply_value("Battery", "health", buf, sizeof(buf)) || buf[0] == '\0') {
		return 'U';
	}
	if (strcmp(buf, "Over voltage") == 0) {
		return 'V';
	}
	if (strcmp(buf, "Unspecified failure") == 0) {
		return 'F';
	}
	return (jchar) buf[0];
}

/* Degrees Celsius (the kernel gives tenths); absolute zero when there is no reading. */
JNIEXPORT jfloat JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getBatteryTemperature(
		JNIEnv *env, jobject thiz)
{
	char buf[64];
	if (!read_supply_value("Battery", "temp", buf, sizeof(buf))) {
		return -273.15f;
	}
	return (jfloat) (atol(buf) / 10.0);
}

/* Volts (the kernel gives microvolts); -1 when there is no reading. */
JNIEXPORT jfloat JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getBatteryVoltage(JNIEnv *env,
		jobject thiz)
{
	char buf[64];
	if (!read_supply_value("Battery", "voltage_now", buf, sizeof(buf))) {
		return -1.0f;
	}
	return (jfloat) (atol(buf) / 1000000.0);
}

/* The kernel's technology word ("Li-ion", ...); empty when there is no battery. */
JNIEXPORT jstring JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getBatteryTechnology(
		JNIEnv *env, jobject thiz)
{
	char buf[64];
	if (!read_supply_value("Battery", "technology", buf, sizeof(buf))) {
		buf[0] = '\0';
	}
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getACOnline(JNIEnv *env,
		jobject thiz)
{
	return read_online("Mains");
}

JNIEXPORT jint JNICALL Java_com_soldario_aiSystemWidget_SystemInformation_Battery_getUSBOnline(JNIEnv *env,
		jobject thiz)
{
	return read_online("USB");
}
