package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceStartTest {
	@Test
	public void registersOnceThenReachesThePlayerEvenWithoutTheStore() throws Exception {
		Phone.start("device");
		String cuid = VariableCache.getVariable("CUID");
		assertNotNull(cuid);
		assertEquals(cuid, Device.registrationCode);

		ListCanvas before = Phone.page("BROWSEPLAYLISTS");
		JukeBox.m_this.gotoUrl(null, "0:reg2:");
		Phone.await(ListCanvas.class, before);
		Phone.page("BROWSEPLAYLISTS");
		assertEquals("a second start does not register again", cuid, VariableCache.getVariable("CUID"));

		Phone.store.stop();
		before = Phone.page("BROWSEPLAYLISTS");
		JukeBox.m_this.gotoUrl(null, "0:reg2:");
		Phone.await(ListCanvas.class, before);
		Phone.page("BROWSEPLAYLISTS");
	}
}
