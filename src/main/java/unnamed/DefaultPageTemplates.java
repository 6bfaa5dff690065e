/*
 * Supplies fixed English page values; the server URL is the Server app property, or a built-in
 * default, with "en/" appended.
 */
package unnamed;

public final class DefaultPageTemplates extends AppStrings {
	public final String getServerUrl() {
		return JukeBox.m_this.getAppProperty("Server", "http://catalog.example/app/cgi/") +
				"en/";
	}

	public final String getImagePath() {
		return "/Q_Screen.png";
	}

	public final String getUserPackCommand() {
		return "Password";
	}
}
