/*
 * Commits one GPS position for a newly bound device and reads it back, checking that the GPS time
 * string and the latitude return unchanged.
 */
package com.fenrezo.csr.service.location;

import static org.junit.Assert.assertEquals;

import com.fenrezo.csr.AppTest;
import com.google.common.collect.Lists;

import net.sf.json.JSONObject;

import org.junit.Test;

public class LocationRemoteServiceTest extends AppTest {

	@Test
	public void committedPositionIsStoredWithItsGpsTime() {
		String session = registerAccount("13900001901", "secret1");
		String id = bind(session, "C0:00:00:00:19:01");
		LocationRemoteService service = new LocationRemoteService();
		// 30.66 comes back as Latitude, so it is the argument after 104.06 that carries the
		// latitude.
		service.commitLocation(session, id, "2024/05/01 08:30:00", 104.06, 30.66, 5, ChannelFlag.GPS, 80, "成都市天府大道",
				MapType.GAODE);
		JSONObject pos = service.requestLocationInfo(session, Lists.newArrayList(id), MapType.GAODE)
				.getJSONObject("Content").getJSONArray("PosList").getJSONObject(0);
		assertEquals("2024/05/01 08:30:00", pos.getString("GTime"));
		assertEquals("30.66", pos.getString("Latitude"));
	}
}
