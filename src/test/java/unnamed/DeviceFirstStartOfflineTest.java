package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceFirstStartOfflineTest {
	@Test
	public void firstStartWithoutTheStoreShowsNoCoverage() throws Exception {
		Phone.prepare("offline", false);
		ListCanvas page = Phone.boot("NONETWORKCOVERAGEFIRSTTIME");
		assertNull(VariableCache.getVariable("CUID"));
		assertTrue(Phone.text(page), Phone.text(page).contains("for the first time"));
	}
}
