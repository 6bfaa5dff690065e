/*
 * Builds GET request URLs for the server's request_service.cgi, one method per ACTION value. Most
 * add the stored CUID variable, encrypted with Crypt.encryptFixed and then URL-escaped. Other
 * arguments are appended either the same way or exactly as given.
 */
package unnamed;

import java.io.IOException;

public final class ServiceUrls
{
    /**
     * The player code is appended without escaping, so the caller must pass text that is already
     * valid in a URL query.
     */
    public static String getRtsUrl(String secretPlayerCode) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=getrts" + "&CUID=" + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&TSKPL=" + secretPlayerCode;
    }
    
    public static String getDownloadUrl(String xactId) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=geturl" + "&CUID=" + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&XID=" + UrlParams.escapeUrl(Crypt.encryptFixed(xactId));
    }
    
    /**
     * The counts text goes in unescaped as COUNTS, so it must already be URL-encoded.
     */
    public static String getLogCountsUrl(String xmlCounts) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=logcounts" + "&CUID=" + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&COUNTS=" + xmlCounts;
    }
    
    /**
     * mediaId is appended raw here, as in the other purchase URLs.
     */
    public static String getPurchaseUrl(String mediaId) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=purchase" + "&CUID=" + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&MEDIAID=" + mediaId;
    }
    
    public static String getPurchaseUrlWithFileSpace(String mediaId, long spaceLeft) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=purchase" + "&CUID=" + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&MEDIAID=" + mediaId + "&FILESPACE=" + spaceLeft;
    }
    
    /**
     * The success argument is encrypted, escaped and sent under the XID name.
     */
    public static String getPurchaseDoneUrl(String mediaId, String success) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=purchasedone" + "&CUID=" + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&MEDIAID=" + mediaId + "&XID=" + UrlParams.escapeUrl(Crypt.encryptFixed(success));
    }
 
    /**
     * Identity values are encrypted and escaped, and model is only escaped. csid is appended
     * verbatim right after the model value, so it must start with its own "&" to form a separate
     * parameter; null adds nothing.
     */
    public static String getRegisterUrl(String esn, String mdn, String nai, int is, String model, String csid) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=register2" + "&ESN="   + UrlParams.escapeUrl(Crypt.encryptFixed(esn)) + "&MDN="   + UrlParams.escapeUrl(Crypt.encryptFixed(mdn))  + "&NAI="   + UrlParams.escapeUrl(Crypt.encryptFixed(nai)) + "&VERSION=" + is + "&MODEL=" + UrlParams.escapeUrl(model) + ((csid != null) ? csid : "");
    }
    
    /**
     * The query is appended raw as CATALOG, so it must already be valid in a URL.
     */
    public static String getSearchUrl(String query) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=search" + "&CUID=" + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&CATALOG=" + query;
    }
    
    /**
     * The model is escaped but not encrypted, and the version is sent as a plain decimal number.
     */
    public static String getVersionCheckUrl(String phone_model, int currentVersion) throws IOException {
        return PageTemplates.DEFAULT.getServerUrl() + "request_service.cgi?ACTION=vercheck2" + "&CUID="  + UrlParams.escapeUrl(Crypt.encryptFixed(VariableCache.getVariable("CUID"))) + "&MODEL=" + UrlParams.escapeUrl(phone_model) + "&VERSION=" + currentVersion;
    }
}
