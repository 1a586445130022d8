/*
 * Round-trips a Target through a Bundle and a Parcel, as fragment arguments are, and checks that
 * every tag field set here comes back equal.
 */
package com.fenrezo.csr.global;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import com.fenrezo.csr.AppTest;

import org.junit.Test;

public class TargetTest extends AppTest {

	/** TargetFragment.newInstance puts the target into its arguments, which the system parcels. */
	@Test
	public void aParcelledTargetKeepsItsTagState() {
		Target target = new Target();
		target.setDevNo("C00000001901");
		target.setBattery(55);
		target.setSteps(300);
		target.setSign(1);
		target.setSportType(2);
		target.setAlarm("1");
		target.setAlarmTime("30");
		target.setStatusChangeTime(1700000000000L);
		target.setDisConnect(2);
		target.setDisConnectAlarm(true);
		Bundle args = new Bundle();
		args.putParcelable("TARGET", target);
		Parcel parcel = Parcel.obtain();
		args.writeToParcel(parcel, 0);
		// Rewinds before reading; otherwise readBundle would start at the end of the written data.
		parcel.setDataPosition(0);
		// The class loader lets the bundle find Target when it unparcels it.
		Bundle read = parcel.readBundle(Target.class.getClassLoader());
		Target copy = read.getParcelable("TARGET");
		assertEquals("C00000001901", copy.getDevNo());
		assertEquals(55, copy.getBattery());
		assertEquals(300, copy.getSteps());
		assertEquals(1, copy.getSign());
		assertEquals(2, copy.getSportType());
		assertEquals("1", copy.getAlarm());
		assertEquals("30", copy.getAlarmTime());
		// getStatusChangeTime returns a boxed Long, so it is compared with Long.valueOf to match
		// assertEquals(Object, Object).
		assertEquals(Long.valueOf(1700000000000L), copy.getStatusChangeTime());
		assertEquals(2, copy.getDisConnect());
		assertEquals(true, copy.isDisConnectAlarm());
	}
}
