/*
 * License payload for the widget. deserialize reads a device id, creation and expiration times and
 * a reserved string from a byte array, and these values drive the expiry, trial and validity
 * checks. isValid needs an unexpired license and an extracted device id equal to the one given at
 * construction. Expiry is worked out once during deserialize, so isExpired reflects the clock at
 * that moment.
 */
package com.soldario.aiSystemWidget.Licensing;

import android.text.TextUtils;

import com.soldario.aiSystemWidget.Helpers.DateHelper;
import com.soldario.licensing.data.LicenseData;
import com.soldario.licensing.exceptions.LicenseDeserializationException;

import java.math.BigInteger;
import java.util.Date;

public class AiSystemWidgetLicenseData extends LicenseData {
	private static final int s_one_hour = 3600 * 1000; //milis
	private final static int s_fullLicenseExpirationYear = 2099;

	/**
	 * Constant key value returned by getPublicKey.
	 */
	private static final BigInteger s_public_key = new BigInteger(
			"-13821950593240603524186419756593630613273966226766716629756016905808799312376196341092121813535935400199477573339771132691481714291107354307039884053368076082757903"
					+ "823651522410159699800848287182261370531355080728158510864920922286101190326710333772857371645216058884895178114687192000599943051418410721408495584279722672297804912301"
					+ "819644048001233367191970595414476982820944592521888412174273999570604401182668426084521994066377977755641122416381046512463893048270463180963928485554352051665660374843"
					+ "834011273623475182655496712258822928950075199460115414817438173969243756881776666037962111419995083867910874579732698483767383994102954654759721773528916058655549508547"
					+ "704436716869024414398764720990009696003454691905608117434510648235403093163581339648820670588347151214207427428171096266167623690297604998153405979395877119275898165983"
					+ "785756098624786610505976416224877557079118172806468892642314316502607013248094197071490746942963592099729578718944741167075740541407702879434050146864923434591422593796"
					+ "044055368615482387862360943561747830747661905486156124603844114429808395516921944438270879286466303866553362061536292382777368349501884028546076528217717724523874461641"
					+ "866888");

	private Date m_creationDate;
	private Date m_expirationDate;
	private boolean m_isExpired;
	private boolean m_isEmpty;
	private String m_reserved;
	private String m_extractedDeviceId;
	private String m_actualDeviceId;

	/**
	 * A null or empty device id is rejected, so isValid can call equals on it without a null
	 * check.
	 */
	public AiSystemWidgetLicenseData(final String deviceID) {
		if (TextUtils.isEmpty(deviceID)) {
			throw new IllegalArgumentException("Incorrect device ID while constructing license data");
		}
		m_actualDeviceId = deviceID;
	}

	@Override
	public void deserialize(final byte[] data) throws LicenseDeserializationException {
		m_isEmpty = true;
		// Reading starts at offset 1, skipping the first byte. The fields are read in a fixed
		// order, and pos advances by stringOffset for each string and by 8 for each long.
		int pos = 1;
		try {
			m_extractedDeviceId = extractString(data, pos);
			pos += stringOffset(m_extractedDeviceId);
			m_creationDate = new Date(extractLong(data, pos));
			pos += 8;
			m_expirationDate = new Date(extractLong(data, pos));
			pos += 8;
			updateIsExpired();

			m_reserved = extractString(data, pos);
		} catch (final ArrayIndexOutOfBoundsException ex) {
			throw new LicenseDeserializationException("Invalid license data", ex);
		} catch (final NullPointerException ex) {
			throw new LicenseDeserializationException("Invalid license data", ex);
		}
	}

	@Override
	public BigInteger getPublicKey() {
		return s_public_key;
	}

	@Override
	public boolean isExpired() {
		return m_isExpired;
	}

	@Override
	public boolean isTrial() {
		final boolean isTrial;
		// A license is a trial when its expiration year is before s_fullLicenseExpirationYear.
		// With no expiration date, as before deserialize, it is not a trial.
		if (m_expirationDate != null) {
			final int expirationYear = DateHelper.getYear(m_expirationDate);
			isTrial = (expirationYear < s_fullLicenseExpirationYear);
		} else {
			isTrial = false;
		}
		return isTrial;
	}

	@Override
	public boolean isValid() {
		// Before deserialize, m_isExpired is false and the extracted id is null, so this returns
		// false.
		return !m_isExpired && m_actualDeviceId.equals(m_extractedDeviceId);
	}

	/**
	 * Returns whole hours until expiration, truncated toward zero and negative once expired, so 90
	 * minutes left gives 1. Call deserialize first, because m_expirationDate is null before that.
	 */
	public int getExpirationHours() {
		final long today = new Date().getTime();
		final long expirationDate = m_expirationDate.getTime();
		return (int) ((expirationDate - today) / s_one_hour);
	}
	
	private void updateIsExpired() {
		// The license counts as expired unless now is strictly after creation and strictly before
		// expiration. A missing date also counts as expired.
		if (m_creationDate != null && m_expirationDate != null) {
			Date today = new Date();
			m_isExpired = today.after(m_creationDate)
					? today.before(m_expirationDate) ? false : true : true;
		} else {
			m_isExpired = true;
		}
	}
}
