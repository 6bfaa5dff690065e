package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.HttpConnection;

// The handset (its identifiers, tier and quirks, from the handset state API, system properties or the JAD) and the
// start-up step behind "0:reg2:": register once with the store, check the version, then show the Player.
public final class Device
{
	// The CUID once registered, else why registration did not happen (shown as "reg:" on the support pages)
	public static String registrationCode = null;

	public Device(String args) throws Exception
	{
		Log.out.println("Device " + args);

		final String model = getModel();
		final int version = getVersion();
		final boolean network = RobustHttpInputStream.isNetworkAvailable();

		if ((registrationCode = VariableCache.getVariable("CUID")) == null)
		{
			final String esn = property("ESN", ""), mdn = property("MDN", ""), nai = property("NAI", "");
			VariableCache.setVariable("ESN", esn);
			VariableCache.setVariable("MDN", mdn);
			VariableCache.setVariable("NAI", nai);

			PListManager answer = null;
			try
			{
				if (network)
					answer = new PListManager(ServiceUrls.getRegisterUrl(esn, mdn, nai, version, model, args));
				else
					registrationCode = "no network";
			}
			catch (InterruptedIOException x)
			{
				throw x;
			}
			catch (TaggedIOException x)
			{
				throw x;
			}
			catch (IOException x)
			{
				Log.out.println("Device registration " + x);
				registrationCode = x.toString();
			}
			if (answer == null)
			{
				new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildNoNetworkCoverageFirstTime()));
				return;
			}
			final String cuid = answer.getCuid();
			if (cuid == null)
				throw new IOException("Device registration answered no CUID");
			setVariable("SSKP", answer.getSskp());
			setVariable("SUBTR", answer.getSubtr());
			setVariable("PLAYLISTXIDSOFTKEY", answer.getPlaylistXidSoftkey());
			VariableCache.setVariable("CUID", cuid);
			registrationCode = cuid;
			Log.out.println("Device registered");
		}

		String update = null;
		try
		{
			if (network)
				update = new PListManager(ServiceUrls.getVersionCheckUrl(model, version)).getUpdateUrl();
		}
		catch (InterruptedIOException x)
		{
			throw x;
		}
		catch (IOException x)
		{
			Log.out.println("Device version check " + x);
		}
		if (update != null)
			new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildUpdateAvailable(update)));
		else
			JukeBox.m_this.gotoUrl(null, "0:MM");
	}

	private static void setVariable(String name, String value)
	{
		if (value != null)
			VariableCache.setVariable(name, value);
	}

	// A system property, else the JAD property, else the default
	private static String property(String name, String value)
	{
		String s = System.getProperty(name);
		if (s == null && JukeBox.m_this != null)
			s = JukeBox.m_this.getAppProperty(name);
		return s != null ? s : value;
	}

	private static boolean flag(String name)
	{
		final String s = property(name, "");
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t");
	}

	private static String getModel()
	{
		return property("sprint.device.model", property("microedition.platform", ""));
	}

	// MIDlet-Version "major.minor.micro" as major * 10000 + minor * 100 + micro
	private static int getVersion()
	{
		final String v = property("MIDlet-Version", "");
		int version = 0, pos = 0;
		for (int n = 0; n < 3; n++, pos++)
		{
			int part = 0;
			for (; pos < v.length() && Character.isDigit(v.charAt(pos)); pos++)
				part = part * 10 + (v.charAt(pos) - '0');
			version = version * 100 + part;
		}
		return version;
	}

	public static boolean isSprintDevice()
	{
		return com.zenvario.util.System.getSystemState("sprint.device.formfactor") != null;
	}

	public static boolean isNetworkCapable()
	{
		return com.zenvario.util.System.getSystemState("sprint.device.network") != null;
	}

	public static boolean isDisplayLocked()		{ return flag("DisplayLocked"); }
	public static boolean useBlackProgressFrame()	{ return flag("BlackProgressFrame"); }
	public static boolean supportsAac()		{ return flag("SupportsAac"); }
	public static boolean isNowPlayingEnabled()	{ return flag("NowPlayingEnabled"); }
	public static boolean needsSpacerKeys()		{ return flag("SpacerKeys"); }

	// Device class from the DeviceTier property (none: -1)
	private static boolean isTier(int tier)
	{
		try
		{
			return Integer.parseInt(property("DeviceTier", "-1").trim()) == tier;
		}
		catch (NumberFormatException x)
		{
			return false;
		}
	}

	public static boolean isTier0()		{ return isTier(0); }
	public static boolean isTier1()		{ return isTier(1); }
	public static boolean isTier2()		{ return isTier(2); }
	public static boolean isTier3()		{ return isTier(3); }
	public static boolean isTier4()		{ return isTier(4); }
	public static boolean isTier5()		{ return isTier(5); }
	public static boolean isTier6()		{ return isTier(6); }
	public static boolean isTier7()		{ return isTier(7); }
	public static boolean isTier8()		{ return isTier(8); }
	public static boolean isTier9()		{ return isTier(9); }
	public static boolean isTier10()	{ return isTier(10); }
	public static boolean isTier11()	{ return isTier(11); }
	public static boolean isTier12()	{ return isTier(12); }
	public static boolean isTier13()	{ return isTier(13); }

	public static void configureConnection(HttpConnection c) throws IOException
	{
		c.setRequestProperty("User-Agent", getModel() + " Profile/" + property("microedition.profiles", "MIDP-2.0") + " Configuration/" + property("microedition.configuration", "CLDC-1.1"));
	}

	// Before a catalog is fetched over the network
	public static void prepareNetwork() throws Exception
	{
		if (JukeBox.m_this.m_waitScreen != null)
			JukeBox.m_this.m_waitScreen.message = PageTemplates.DEFAULT.getLoadingPageText();
	}
}
